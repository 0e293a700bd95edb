package com.garmerix.jabi.controls.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.garmerix.core.controls.dialogs.BaseDialog
import com.garmerix.core.utils.DecimalDigitsInputFilter
import com.garmerix.jabi.R
import com.garmerix.core.R as CoreR

/**
 * When showError is true, the dialog opens with the error text visible, as after a failed parse.
 */
class EnterValueDialog(
    private val context: Context,
    val showError: Boolean,
    val action: (Double) -> Unit
) : BaseDialog(R.layout.dialog_value) {

    lateinit var errorView: TextView
    lateinit var valueView: EditText

    override val title: String
        get() = context.getString(R.string.dialog_value_offer_title)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        //Inflate layout, initialize UI components
        super.onCreateDialog(savedInstanceState)
        valueView = root.findViewById(R.id.dialogValue)
        errorView = root.findViewById(R.id.dialogError)

        //Set an input filter to allow only decimal numbers
        valueView.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter())

        //If it is the case, show error message
        errorView.visibility = if (showError) View.VISIBLE else View.GONE

        //Set positive button action, which triggers action with the inputted value,
        // or a new value dialog with the error flag on, if parsing fails
        builder.setPositiveButton(context.getString(CoreR.string.dialog_ok)) { _, _ ->
            try {
                // An empty field also throws NumberFormatException here, so it takes the retry
                // path.
                action(valueView.text.toString().toDouble())
            } catch (e: NumberFormatException) {
                // Retry by opening a fresh dialog with the error flag on; context must be a
                // FragmentActivity or this cast throws.
                EnterValueDialog(context, true, action).showDialog(context as FragmentActivity)
            }
        }

        //Negative button: do nothing
        builder.setNegativeButton(context.getString(CoreR.string.dialog_login_cancel)) { _: DialogInterface?, _: Int -> }

        //Return the dialog
        return getAlert()
    }
}
