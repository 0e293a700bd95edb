/*
 * Inflates the given layout into this RelativeLayout and binds a label and an error text view from
 * it, so each subclass shares the label setup and error toggling. Subclasses find their own value
 * view in root and supply validateInput.
 */
package com.garmerix.core.controls.inputs

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.garmerix.core.R

abstract class BaseInputView(layoutResource:Int, context:Context, attrs:AttributeSet):RelativeLayout(context, attrs) {
    lateinit var root:View
    lateinit var labelView:TextView
    lateinit var errorView:TextView


    init {
        root = View.inflate(context, layoutResource, this)

        labelView = root.findViewById(R.id.controlInputLabel)
        errorView = root.findViewById(R.id.controlInputError)
    }

    fun initBase(label: String) {
        labelView.text = label
    }

    fun showError(show:Boolean) {
        // GONE rather than INVISIBLE, so a hidden error takes no space in the layout.
        errorView.visibility = if(show) View.VISIBLE else View.GONE
    }

    abstract fun validateInput():Boolean

}
