/*
 * A checkbox that styles itself when built, using resources for its padding on all four sides,
 * text colour, mid text size and the main colour as the box tint.
 */
package com.garmerix.jabi.controls

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatCheckBox
import com.garmerix.jabi.R

class CheckView(context: Context, attrs: AttributeSet)
    :AppCompatCheckBox(context, attrs) {

    init {
        val margin = context.resources.getDimension(R.dimen.margin_small).toInt()
        setPadding(margin, margin, margin, margin)
        setTextColor(context.getColor(R.color.text))
        // getDimension already returns pixels, so COMPLEX_UNIT_PX stops the size from being scaled
        // a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_mid))
        setButtonTintList(AppCompatResources.getColorStateList(context, R.color.main))
    }
}
