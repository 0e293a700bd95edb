/*
 * Primary button that ends a card list; each init passes ButtonPrimaryView's init either the buyer
 * or the seller add label, together with a callback that calls the given action.
 */
package com.garmerix.jabi.controls

import android.content.Context
import android.util.AttributeSet

import com.garmerix.core.controls.ButtonPrimaryView
import com.garmerix.jabi.R

class CardItemNew(context: Context, attrs: AttributeSet?) : ButtonPrimaryView(context, attrs) {

    fun initNewBuyer(newBuyerCardAction: () -> Unit) {
        val text = context.getString(R.string.control_card_item_buyer_add)

        init(text) {
            newBuyerCardAction()
        }
    }

    fun initNewSeller(newSellerCardAction: () -> Unit) {
        val text = context.getString(R.string.control_card_item_seller_add)

        init(text) {
            newSellerCardAction()
        }
    }
}
