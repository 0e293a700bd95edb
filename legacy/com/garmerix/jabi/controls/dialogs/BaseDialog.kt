/*
 * Shared base for the app's alert dialog fragments. A subclass's onCreateDialog first calls this
 * one, which picks and inflates the login or warning layout, fills the header with getTitle and
 * sets that view on a fresh builder. The subclass then adds views and buttons through root and
 * builder and returns getAlert(); the Dialog returned here is ignored by both subclasses.
 */
package com.garmerix.jabi.controls.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.garmerix.jabi.R
import com.garmerix.jabi.enums.DialogWarningType

abstract class BaseDialog(
    private var dialogWarningType: DialogWarningType? = null,
    private var dialogLoginType: Boolean = false)
    : DialogFragment() {

    protected lateinit var builder: AlertDialog.Builder
    protected lateinit var root: View
    private lateinit var headerText: TextView

    private enum class Type {
        LOGIN, WARNING
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        builder = AlertDialog.Builder(requireContext())
        // getType throws if the constructor got neither a warning type nor the login flag, so a
        // dialog built with only the defaults fails here.
        root = layoutInflater.inflate(if (getType() == Type.LOGIN) R.layout.dialog_login
        else R.layout.dialog_warning, null)

        headerText = root.findViewById(R.id.header_title)
        headerText.text = getTitle()

        builder.setView(root)

        return super.onCreateDialog(savedInstanceState)
    }

    abstract fun getTitle(): String

    /**
     * Call this only after onCreateDialog has set builder. Button text sizes are applied in the
     * show listener, after the dialog has created its buttons.
     */
    protected fun getAlert(): AlertDialog {
        val dialog = builder.create()
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.text_mid))
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.text_mid))
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.text_mid))
        }
        return dialog
    }

    private fun getType(): Type {
        // A non-null warning type wins even if the login flag is also set.
        return if (dialogWarningType != null) Type.WARNING
        else if (dialogLoginType) Type.LOGIN
        else throw IllegalStateException("Base dialog used illegally")
    }
}
