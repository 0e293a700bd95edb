/*
 * Combines a labelled checkbox with an optional image button in a RelativeLayout. init sets the
 * label and starting state and passes every checked change to a callback. It shows the button only
 * when a navigation action is given.
 */
package com.garmerix.core.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import com.garmerix.core.R

class CheckView(context: Context, attrs: AttributeSet)
    : RelativeLayout(context, attrs)  {

    lateinit var root: View
    lateinit var checkView: AppCompatCheckBox
    lateinit var buttonView: ImageButton

    init {
        root = inflate(context, R.layout.control_check, this)
        checkView = root.findViewById(R.id.controlCheck)
        buttonView = root.findViewById(R.id.controlCheckLinkImage)
    }

    fun init(
        label: String,
        defaultValue: Boolean = false,
        onValueChanged: (value: Boolean) -> Unit,
        navigateAction: (() -> Unit)? = null
    ) {
        this.checkView.text = label
        // This is set before the listener is attached, so on the first init the default value does
        // not trigger onValueChanged.
        this.checkView.isChecked = defaultValue
        this.checkView.setOnCheckedChangeListener { _, isChecked ->
            onValueChanged(isChecked)
        }

        // Without an action the button is GONE, so it takes no space in the layout.
        if (navigateAction != null) {
            this.buttonView.setOnClickListener {
                navigateAction()
            }
            this.buttonView.visibility = View.VISIBLE
        }
        else {
            this.buttonView.visibility = View.GONE
        }
    }
}
