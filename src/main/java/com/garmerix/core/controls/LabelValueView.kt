/*
 * Inflates a layout with two texts and fills it through init with a label and its value. Each call
 * overwrites both texts.
 */
package com.garmerix.core.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.garmerix.core.R

class LabelValueView(context: Context, attrs: AttributeSet)
    : RelativeLayout(context, attrs)  {

    lateinit var root: View
    lateinit var labelView: TextView
    lateinit var valueView: TextView

    init {
        root = inflate(context, R.layout.control_label_value, this)
        labelView = root.findViewById(R.id.label)
        valueView = root.findViewById(R.id.value)
    }

    fun init(
        label: String,
        value: String
    ) {
        this.labelView.text = label
        this.valueView.text = value
    }
}
