package com.garmerix.jabi.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.lifecycle.LifecycleOwner

import com.garmerix.core.R.drawable
import com.garmerix.jabi.R
import com.garmerix.jabi.data.CardBase
import com.garmerix.jabi.data.CardBuyer
import com.garmerix.jabi.viewmodels.JabiViewModel

open class CardItemBuyer(context: Context, attrs: AttributeSet?) :
    CardItemBase(context, attrs, R.layout.control_card_item_buyer) {

    /**
     * Any card that is not a valid CardBuyer takes the error branch.
     */
    override fun setStatus(card: CardBase) {
        // A card that is not a valid CardBuyer shows the error icon.
        if (card is CardBuyer && card.isValid)
            cardStatusView.setImageResource(drawable.ic_status_ok)
        else
            cardStatusView.setImageResource(drawable.ic_status_error)
        // Visible in both cases, whatever its earlier state.
        cardStatusView.visibility = View.VISIBLE
    }

    /**
     * The observer lives until lifecycleOwner is destroyed, and it gets the current value once the
     * owner is started.
     */
    override fun setSelection(card: CardBase, viewModel: JabiViewModel, lifecycleOwner: LifecycleOwner) {
        // Selected while the view model's selected buyer card has the same cardId.
        viewModel.selectedBuyerCard.observe(lifecycleOwner) { selectedCard ->
            isSelected = selectedCard != null && selectedCard.cardId == card.cardId
        }
    }
}
