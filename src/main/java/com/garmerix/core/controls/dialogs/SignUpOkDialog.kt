/*
 * Confirms a successful sign-up with fixed title and text; the OK button runs the given action.
 */
package com.garmerix.core.controls.dialogs

import com.garmerix.core.R

class SignUpOkDialog(
    action: () -> Unit
): WarningDialog(action) {

    override fun setMessage() {
        warningView.text = getString(R.string.dialog_warning_signup_ok_text)
    }

    override val title: String
        get() = getString(R.string.dialog_warning_signup_ok_title)
}
