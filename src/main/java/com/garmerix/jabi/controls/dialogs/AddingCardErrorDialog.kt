/*
 * Shows a warning error dialog for a failed card addition.
 */
package com.garmerix.jabi.controls.dialogs

import com.garmerix.core.controls.dialogs.WarningErrorDialog
import com.garmerix.jabi.R

class AddingCardErrorDialog(val errorReason: String) : WarningErrorDialog(errorReason) {

    override val title: String
        get() = getString(R.string.dialog_adding_card_error_title)

    override fun setMessage() {
        // The reason is substituted into the format placeholder of the localized message template.
        warningView.text = String.format(getString(R.string.dialog_adding_card_error_message), errorReason)
    }
}
