/*
 * Warning dialog with a fixed profile-update title and a caller-given message; the action goes
 * straight to WarningDialog.
 */
package com.garmerix.jabi.controls

import com.garmerix.core.controls.dialogs.WarningDialog
import com.garmerix.jabi.R

class ProfileUpdateDialog(val message: String, val isError: Boolean = true, action: () -> Unit):
    WarningDialog(action) {

    override val title: String
        get() = getString(R.string.dialog_profile_update_title)

    override fun setMessage() {
        warningView.text = message
        // With isError false, the view keeps whatever text appearance it already has.
        if (isError) warningView.setTextAppearance(com.garmerix.core.R.style.ErrorText)
    }
}
