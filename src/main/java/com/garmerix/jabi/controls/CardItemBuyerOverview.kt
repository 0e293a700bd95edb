package com.garmerix.jabi.controls

import android.content.Context
import android.util.AttributeSet

import com.garmerix.jabi.data.CardBuyer

/**
 * Shows one buyer card without selection, e.g. the card chosen for a purchase.
 */
class CardItemBuyerOverview(context: Context, attrs: AttributeSet) : CardItemBuyer(context, attrs) {

    /**
     * Only text and status are set; no observer is added, so selection never shows.
     */
    fun init(card: CardBuyer) {
        setText(card.last4)
        setStatus(card)
    }
}
