/*
 * A dialog that cannot be cancelled, whose title and message come from its DialogWarningType, with
 * an OK button that runs the given action. It follows BaseDialog's order: the superclass inflates
 * the warning layout and sets the title, then this class fills in the message and buttons and
 * returns getAlert().
 */
package com.garmerix.jabi.controls.dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import com.garmerix.jabi.R
import com.garmerix.jabi.enums.DialogWarningType

class WarningDialog(
    private val action: () -> Unit,
    private val dialogWarningType: DialogWarningType,
    private val negativeAction: (() -> Unit)? = null)
    : BaseDialog(dialogWarningType, false)  {

    private lateinit var warningView: TextView

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        warningView = root.findViewById(R.id.warning)

        setMessage()
        setNegativeButton()
        setPositiveButton()
        // Back presses and outside taps cannot close it, so only the OK button dismisses it and
        // runs action.
        isCancelable = false

        return getAlert()
    }

    override fun getTitle(): String {
        // As an expression, this when must cover every DialogWarningType, so a new type will not
        // compile until it has a title here.
        return when (dialogWarningType) {
            DialogWarningType.SIGNUP_OK -> getString(R.string.dialog_warning_signup_ok_title)
        }
    }

    private fun setMessage() {
        when (dialogWarningType) {
            DialogWarningType.SIGNUP_OK -> {
                warningView.text = getString(R.string.dialog_warning_signup_ok_text)
            }
        }
    }

    private fun setNegativeButton() {
        when (dialogWarningType) {
            DialogWarningType.SIGNUP_OK -> {

            }
        }
    }

    private fun setPositiveButton() {
        builder.setPositiveButton(getString(R.string.dialog_ok)) {_,_ -> action()}
    }
}
