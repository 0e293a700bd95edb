/*
 * Lists the buyer's payment cards, plus an add item that navigates to the new buyer card screen.
 * The base list builds its entries through createCardItem and createNewItem. setDefaultAction asks
 * the server to make a card the default and, on success, sets the view model's selected buyer
 * card, which each CardItemBuyer observes to show its selection.
 */
package com.garmerix.jabi.controls

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.Toast

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.navigation.findNavController

import com.garmerix.jabi.R
import com.garmerix.jabi.data.CardBase
import com.garmerix.jabi.data.CardBuyer
import com.garmerix.jabi.viewmodels.JabiViewModel

class CardListBuyer(context: Context, attrs: AttributeSet) : CardListBase(context, attrs) {

    /**
     * The add item opens the new card screen.
     */
    fun init(cards: LiveData<ArrayList<CardBuyer>>, viewModel: JabiViewModel, lifecycleOwner: LifecycleOwner) {
        // Kotlin erases generic arguments at runtime, so this cast only changes the static type to
        // match the base init.
        @Suppress("UNCHECKED_CAST")
        init(cards as LiveData<ArrayList<CardBase>>, viewModel, lifecycleOwner) {
            findNavController().navigate(R.id.action_to_NewBuyer)
        }
    }

    override fun getTitleResId(): Int {
        return R.string.control_card_list_buyer_title
    }

    override fun createCardItem(card: CardBase, viewModel: JabiViewModel, lifecycleOwner: LifecycleOwner): CardItemBase {
        // Built without this list's attributes, so no card takes the list's id or styling.
        val item = CardItemBuyer(context, null)
        item.init(card, viewModel, lifecycleOwner)
        return item
    }

    override fun createNewItem(newCardAction: () -> Unit): CardItemNew {
        val item = CardItemNew(context, null)
        item.initNewBuyer(newCardAction)
        return item
    }

    override fun setDefaultAction(card: CardBase, viewModel: JabiViewModel) {
        // The list must hold only CardBuyer entries.
        setDefaultAction(card as CardBuyer, viewModel)
    }

    fun setDefaultAction(selectedCard: CardBuyer, viewModel: JabiViewModel) {
        // The selection changes only after the server accepted the new default card.
        viewModel.client.setDefaultBuyer(selectedCard) { result ->
            (context as Activity).runOnUiThread {
                // Runs on the UI thread because setSelectedBuyerCard sets a LiveData value, which
                // must happen on the main thread. When the result is false the old selection stays
                // and a long toast shows.
                if (result)
                    viewModel.setSelectedBuyerCard(selectedCard)
                else
                    Toast.makeText(context, context.getString(R.string.control_card_set_default_error), Toast.LENGTH_LONG).show()
            }
        }
    }
}
