/*
 * Wraps an inflated button layout in a LinearLayout. The constructor inflates the layout and finds
 * the inner button. init then sets the label and click callback, and setText and setState change
 * it afterwards.
 */
package com.garmerix.core.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import com.garmerix.core.R

open class ButtonPrimaryView(context: Context, attrs: AttributeSet?)
    : LinearLayout(context, attrs)  {

    lateinit var root: View
    lateinit var buttonView: AppCompatButton

    init {
        root = inflate(context, R.layout.control_button, this)
        buttonView = root.findViewById(R.id.controlButton)
    }

    /**
     * Each call replaces the previous click listener, so only the latest callback runs.
     */
    fun init(
        label: String,
        buttonPressed: () -> Unit
    ) {
        this.buttonView.text = label

        this.buttonView.setOnClickListener {
            buttonPressed()
        }
    }

    fun setText(label: String) {
        this.buttonView.text = label
    }

    fun setState(enabled: Boolean) {
        this.buttonView.isEnabled = enabled
    }
}
