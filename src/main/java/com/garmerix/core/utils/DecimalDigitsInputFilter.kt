package com.garmerix.core.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets through only text that stays a decimal number with at most two decimal places.
 */
class DecimalDigitsInputFilter : InputFilter {

    private val pattern = Regex("\\d*(\\.\\d{0,2})?")

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // The field's text as it would read after the edit. For example, "12.3" plus "45" gives
        // "12.345", which is rejected.
        val result = dest.substring(0, dstart) + source.subSequence(start, end) + dest.substring(dend)
        // null keeps the edit and "" drops it. An empty field matches, so clearing it is allowed.
        return if (pattern.matches(result)) null else ""
    }
}
