/*
 * Warning dialog with the publish title that shows the given message, styled as error text unless
 * isError is false.
 */
package com.garmerix.jabi.controls

import com.garmerix.core.R.style
import com.garmerix.core.controls.dialogs.WarningDialog
import com.garmerix.jabi.R.string

class PublishDialog(val message: String, val isError: Boolean = true, action: () -> Unit) : WarningDialog(action) {

    override val title: String
        get() = getString(string.dialog_publish_title)

    override fun setMessage() {
        warningView.text = message

        // When isError is false, the text keeps whatever appearance warningView already has.
        if (isError)
            warningView.setTextAppearance(style.ErrorText)
    }

}
