/*
 * Seller card row built on CardItemBase with the seller layout, adding the bank name and the
 * currency in upper case. Its init runs the base init first, which sets text, status and
 * selection, and then fills the seller fields. The status icon appears only for a CardSeller whose
 * onboarding is complete. Selection follows the view model's selected seller card.
 */
package com.garmerix.jabi.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner

import com.garmerix.core.R.drawable
import com.garmerix.jabi.R
import com.garmerix.jabi.data.CardBase
import com.garmerix.jabi.data.CardSeller
import com.garmerix.jabi.viewmodels.JabiViewModel

class CardItemSeller(context: Context, attrs: AttributeSet?) :
    CardItemBase(context, attrs, R.layout.control_card_item_seller) {

    private var bankNameView: TextView = root.findViewById(R.id.bankName)
    private var cardCurrencyView: TextView = root.findViewById(R.id.cardCurrency)

    /**
     * This overload takes a CardSeller, so a call with a CardSeller argument picks it instead of
     * the base init.
     */
    fun init(card: CardSeller, viewModel: JabiViewModel, lifecycleOwner: LifecycleOwner) {
        super.init(card, viewModel, lifecycleOwner)

        bankNameView.text = card.bankName
        // Kotlin's uppercase() is locale-independent, so a code such as "usd" becomes "USD" on
        // every device.
        cardCurrencyView.text = card.currency.uppercase()
    }

    override fun setStatus(card: CardBase) {
        if (card is CardSeller && card.onboardingCompleted) {
            cardStatusView.setImageResource(drawable.ic_status_ok)
            cardStatusView.visibility = View.VISIBLE
        } else {
            // The icon is also hidden for any card that is not a CardSeller.
            cardStatusView.visibility = View.GONE
        }
    }

    override fun setSelection(card: CardBase, viewModel: JabiViewModel, lifecycleOwner: LifecycleOwner) {
        // Each call adds another observer. On every change the row is selected only when the ids
        // match, so a null selection or a different card clears it.
        viewModel.selectedSellerCard.observe(lifecycleOwner) { selectedCard ->
            isSelected = selectedCard != null && selectedCard.cardId == card.cardId
        }
    }

}
