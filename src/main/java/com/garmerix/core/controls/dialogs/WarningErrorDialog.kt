/*
 * Shows a fixed error message in error styling, applied after the base class has created
 * warningView; OK runs action, which does nothing by default.
 */
package com.garmerix.core.controls.dialogs

import android.app.Dialog
import android.os.Bundle

abstract class WarningErrorDialog(
    private val errorMessage: String,
    action: () -> Unit = {}
): WarningDialog(action) {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        setTextError()
        return dialog
    }

    override fun setMessage() {
        warningView.text = errorMessage
    }
}
