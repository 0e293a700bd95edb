/*
 * A labelled text field that inflates the entry_text layout into itself. After construction,
 * callers run one of the init overloads to set the label, an optional starting value, a vertical
 * layout and password masking. getValue and setValue then read and write the field, and
 * setUsePassword can switch masking later.
 */
package com.garmerix.jabi.controls

import android.content.Context
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.garmerix.jabi.R

class EntryText(context: Context, attrs: AttributeSet)
    : LinearLayout(context, attrs) {

    /**
     * Because this view is passed as the parent, inflate attaches the layout and returns this
     * view, so the lookups below search the attached children.
     */
    private var root: View = inflate(context, R.layout.entry_text, this)
    private val mainView: LinearLayout = root.findViewById(R.id.main)
    private var labelView: TextView = root.findViewById(R.id.label)
    private var valueView: EditText = root.findViewById(R.id.value)

    fun init(label: String, multipleRows: Boolean = false, usePassword: Boolean = false) {
        labelView.text = label
        // A false value leaves the layout's own orientation in place; it never switches back to
        // horizontal.
        if (multipleRows)
            mainView.orientation = VERTICAL
        if (usePassword) setUsePassword(true)
    }

    fun init(label: String, value: String?, multipleRows: Boolean = false, usePassword: Boolean = false) {
        init(label, multipleRows, usePassword)
        // A null value leaves the field's current text as it is.
        if (value != null) setValue(value)
    }

    fun getLabel(): String = labelView.text.toString()

    fun getValue(): String = valueView.text.toString()
    fun setValue(value: String) {
        valueView.setText(value)
    }

    fun setUsePassword(usePassword: Boolean) {
        // Turning masking off installs HideReturnsTransformationMethod, which shows the text in
        // the clear.
        valueView.transformationMethod =
            if (usePassword) PasswordTransformationMethod.getInstance()
            else HideReturnsTransformationMethod.getInstance()
    }
}
