/*
 * Builds an AlertDialog-backed DialogFragment from a layout resource. onCreateDialog inflates the
 * layout into root, fills the optional dialogHeader view from the abstract title, and stores an
 * AlertDialog.Builder holding that view. Subclasses call super first, add buttons to builder, and
 * then return getAlert(), which creates the dialog and restyles its buttons once it is shown.
 */
package com.garmerix.core.controls.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.garmerix.core.R

abstract class BaseDialog(
    private val layoutResource: Int
): DialogFragment() {

    /**
     * Assigned only in onCreateDialog, so touching it earlier throws; buttons must be added before
     * getAlert creates the dialog from it.
     */
    lateinit var builder: AlertDialog.Builder

    lateinit var root: View

    private var headerText: TextView? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        builder = AlertDialog.Builder(requireContext())
        root = layoutInflater.inflate(layoutResource, null)
        headerText = root.findViewById(R.id.dialogHeader)
        headerText?.text = title
        builder.setView(root)
        return super.onCreateDialog(savedInstanceState)
    }

    abstract val title: String

    fun showDialog(activity: FragmentActivity) {
        val fragmentManager = activity.supportFragmentManager
        show(fragmentManager, null)
    }

    fun getAlert(): AlertDialog {

        val alert = builder.create()

        // Buttons only exist once the dialog is shown, so the styling waits for the show event.
        alert.setOnShowListener {
            val styleRes = R.style.HeadlineText
            alert.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                TextViewCompat.setTextAppearance(this, styleRes)
            }
            alert.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
                TextViewCompat.setTextAppearance(this, styleRes)
            }
            alert.getButton(AlertDialog.BUTTON_NEUTRAL)?.apply {
                TextViewCompat.setTextAppearance(this, styleRes)
            }
        }

        return alert
    }
}
