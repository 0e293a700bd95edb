/*
 * A labelled text field built on the shared layout. init sets the length limit, line mode and
 * keyboard type, adds a text watcher, then applies the default value. Each text change and each
 * setValue goes through refreshValue, which passes the current text to the stored callback and
 * hides the error. So an error shown by validateInput lasts only until the next edit. Subclasses
 * may override refreshValue.
 */
package com.garmerix.core.controls.inputs

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import com.garmerix.core.R

open class EnterView(context:Context, attrs:AttributeSet):
    BaseInputView(
        R.layout.control_input,
        context,
        attrs
) {
    lateinit var valueView:EditText

    private var onValueChangedListener: ((String) -> Unit)? = null

    init {
        valueView = root.findViewById(R.id.controlInputValue)
    }

    fun init(label:String, defaultValue:String? = "", maxLength:Int = 0, multiLines: Boolean = false, useNumbers:Boolean = false, useDecimal:Boolean = false, usePhone:Boolean = false, onValueChanged:(String)->Unit ) {
        initBase(label)

        if (maxLength > 0) {
            valueView.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
        }

        if(multiLines) {
            valueView.gravity = Gravity.TOP
            valueView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            valueView.minLines = 6
        }

        // These input types are set one after another, so a later flag replaces an earlier one.
        // With multiLines and useNumbers both true, the field ends up number-only, and usePhone
        // overrides all the others.
        if(useNumbers)  { valueView.inputType = InputType.TYPE_CLASS_NUMBER }
        if(useDecimal)  {
            valueView.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        if(usePhone)    { valueView.inputType = InputType.TYPE_CLASS_PHONE  }

        onValueChangedListener = onValueChanged
        valueView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                refreshValue()
            }

            override fun afterTextChanged(s: Editable?) {
                if (useDecimal) {
                    val input = s.toString()
                    val decimalIndex = input.indexOf('.')
                    // Example: for "12.345", decimalIndex is 2 and 6 - 2 - 1 = 3 digits follow the
                    // point. substring(0, 5) gives "12.34" and the cursor moves to the end.
                    // setText runs this watcher again, but the text now has two decimals, so it
                    // stops.
                    if (decimalIndex != -1 && input.length - decimalIndex - 1 > 2) {
                        val truncated = input.substring(0, decimalIndex + 3) // Allow up to two decimal places
                        valueView.setText(truncated)
                        valueView.setSelection(truncated.length)
                    }
                }
            }
        })

        // A null default leaves the field and the callback untouched. Any string, even an empty
        // one, goes through setValue and is reported to the callback.
        if (defaultValue != null) {
            setValue(defaultValue)
        }
    }

    fun getValue():String {
        return valueView.text.toString()
    }

    fun setValue(value: String) {
        valueView.setText(value)
        refreshValue()
    }

    override fun validateInput(): Boolean {
        // Text made only of whitespace still counts as valid.
        val valid = (valueView.text.toString().length > 0)
        showError(!valid)

        return valid
    }

    open fun refreshValue() {
        onValueChangedListener?.invoke(getValue())

        showError(false)
    }
}
