/*
 * Template for a non-cancellable message dialog: onCreateDialog fills warningView through
 * setMessage, adds the optional Cancel button and the OK button to the builder, and then returns
 * getAlert().
 */
package com.garmerix.core.controls.dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import com.garmerix.core.R

abstract class WarningDialog(
    private val action: () -> Unit,
    private val negativeAction: (() -> Unit)? = null
): BaseDialog(R.layout.dialog_warning) {

    lateinit var warningView: TextView

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        super.onCreateDialog(savedInstanceState)

        warningView = root.findViewById(R.id.dialogWarningText)

        setMessage()

        setNegativeButton()

        setPositiveButton()

        // Back presses and touches outside no longer dismiss it, so only a button closes it.
        isCancelable = false

        return getAlert()
    }

    abstract fun setMessage()

    open fun setNegativeButton() {
        negativeAction?.let {
            builder.setNegativeButton(getString(R.string.dialog_cancel)) { _, _ ->
                negativeAction.invoke()
            }
        }
    }

    open fun setPositiveButton() {
        builder.setPositiveButton(getString(R.string.dialog_ok)) { _, _ ->
            action()
        }
    }

    /**
     * Needs warningView, so call it only after onCreateDialog has run.
     */
    fun setTextError() {
        warningView.setTextAppearance(R.style.ErrorText)
    }
}
