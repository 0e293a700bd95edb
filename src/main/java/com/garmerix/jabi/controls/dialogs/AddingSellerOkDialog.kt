/*
 * Reuses the card-added confirmation dialog for a seller account, overriding both its title and
 * its message text.
 */
package com.garmerix.jabi.controls.dialogs

import com.garmerix.jabi.R

 class AddingSellerOkDialog(action: () -> Unit) : AddingCardOkDialog(action) {

    override val title: String
        get() = getString(R.string.dialog_adding_card_seller_title)

    override fun setMessage() {
        warningView.text = getString(R.string.dialog_adding_card_seller_ok)
    }
}
