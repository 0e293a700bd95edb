/*
 * Purchase error dialog that overrides only the title, leaving message display to the base class.
 */
package com.garmerix.jabi.controls.dialogs

import com.garmerix.core.controls.dialogs.WarningErrorDialog
import com.garmerix.jabi.R

class BuyErrorDialog(errorMessage: String) : WarningErrorDialog(errorMessage) {

    override val title: String
        get() = getString(R.string.dialog_buy_error_title)
}
