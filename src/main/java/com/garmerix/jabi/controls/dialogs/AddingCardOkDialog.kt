/*
 * Confirmation dialog for a successfully added card, passing its action to the base warning
 * dialog; the class is open for subclassing.
 */
package com.garmerix.jabi.controls.dialogs

import com.garmerix.core.controls.dialogs.WarningDialog
import com.garmerix.jabi.R

open class AddingCardOkDialog(action: () -> Unit) : WarningDialog(action) {
    override val title: String
        get() = getString(R.string.dialog_adding_card_ok_title)

    override fun setMessage() {
        warningView.text = getString(R.string.dialog_adding_card_ok_message)
    }
}
