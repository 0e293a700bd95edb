/*
 * Seller version of CardListBase: it uses the seller title, CardItemSeller rows, the seller add
 * button, and a click that asks viewModel.client to make that card the default seller. The base
 * overrides cast each CardBase to CardSeller and pass it on to the typed overloads, so any other
 * card type throws ClassCastException. The client's result goes onto the UI thread before it
 * changes the selected card or shows a toast.
 */
package com.garmerix.jabi.controls

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.Toast

import androidx.lifecycle.LifecycleOwner

import com.garmerix.jabi.R
import com.garmerix.jabi.data.CardBase
import com.garmerix.jabi.data.CardSeller
import com.garmerix.jabi.viewmodels.JabiViewModel

class CardListSeller(context: Context, attrs: AttributeSet) : CardListBase(context, attrs) {

    override fun getTitleResId(): Int {
        return R.string.control_card_list_seller_title
    }

    override fun createCardItem(card: CardBase, viewModel: JabiViewModel, lifecycleOwner: LifecycleOwner): CardItemBase {
        return createCardItem(card as CardSeller, viewModel, lifecycleOwner)
    }

    fun createCardItem(card: CardSeller, viewModel: JabiViewModel, lifecycleOwner: LifecycleOwner): CardItemSeller {
        // Built without this list's attributes, so no card takes the list's id or styling.
        val item = CardItemSeller(context, null)
        item.init(card, viewModel, lifecycleOwner)
        return item
    }

    override fun createNewItem(newCardAction: () -> Unit): CardItemNew {
        // Null attributes, as for the card rows, so the add button does not take the list's id or
        // styling.
        val item = CardItemNew(context, null)
        item.initNewSeller(newCardAction)
        return item
    }

    override fun setDefaultAction(card: CardBase, viewModel: JabiViewModel) {
        setDefaultAction(card as CardSeller, viewModel)
    }

    fun setDefaultAction(selectedCard: CardSeller, viewModel: JabiViewModel) {
        // The callback is moved to the UI thread through runOnUiThread, which only works when this
        // view's context is an Activity; otherwise the cast throws.
        viewModel.client.setDefaultSeller(selectedCard) { result ->
            (context as Activity).runOnUiThread {
                if (result)
                    // Setting the selected card triggers each row's selectedSellerCard observer,
                    // so the tapped row becomes selected and the others are cleared.
                    viewModel.setSelectedSellerCard(selectedCard)
                else
                    Toast.makeText(context, context.getString(R.string.control_card_set_default_error), Toast.LENGTH_LONG).show()
            }
        }
    }
}
