package com.garmerix.core.controls.inputs

import android.content.Context
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.MotionEvent
import com.garmerix.core.R

class EnterPasswordView(context: Context, attrs: AttributeSet): EnterView(context, attrs) {
    /**
     * Starts true so the toggle in initPassword flips it and the field opens masked.
     */
    private var isPasswordVisible: Boolean = true

    fun initPassword(label:String = this.context.getString(R.string.password), defaultValue:String? = "", onValueChanged:(String)->Unit) {
        init(label, defaultValue, 0, false, false, false, false, onValueChanged)

        // make superclass init and then process logic of its own
        togglePasswordVisibility()
        // A touch up within the end icon's width plus end padding from the field's right edge
        // toggles visibility and consumes the event. Other touches fall through to normal editing.
        valueView.setOnTouchListener(OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // Index 2 of compoundDrawables is the right-hand drawable.
                val drawable = valueView.compoundDrawables[2]
                if (drawable != null) {
                    if (event.x >= (valueView.width - drawable.bounds.width() - valueView.paddingEnd)) {
                        // Toggle password visibility.
                        togglePasswordVisibility()
                        return@OnTouchListener true
                    }
                }
            }
            false
        })
    }

    private fun togglePasswordVisibility() {
        // Swapping transformationMethod moves the cursor, so the caret is saved and restored
        // around it.
        val selection = valueView.selectionEnd
        isPasswordVisible = !isPasswordVisible
        valueView.transformationMethod = if (isPasswordVisible) null else PasswordTransformationMethod.getInstance()
        // The icon shows the action available: hide while the text is visible.
        val iconRes  : Int = if (isPasswordVisible) R.drawable.ic_hide else R.drawable.ic_show
        valueView.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconRes, 0)
        valueView.setSelection(selection)
    }

}
