/*
 * Confirmation dialog for a completed purchase, showing a fixed localized title and message and
 * passing its action to the base warning dialog.
 */
package com.garmerix.jabi.controls.dialogs

import com.garmerix.core.controls.dialogs.WarningDialog
import com.garmerix.jabi.R

class BuyOkDialog(action: () -> Unit) : WarningDialog(action) {

    override val title: String
        get() = getString(R.string.dialog_buy_ok_title)

    override fun setMessage() {
        warningView.text = getString(R.string.dialog_buy_ok_message)
    }
}
