/*
 * Reuses the primary button and restyles its inner button with a bordered background and the text
 * colour.
 */
package com.garmerix.core.controls

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.garmerix.core.R

class ButtonSecondaryView(context: Context, attrs: AttributeSet)
    : ButtonPrimaryView(context, attrs)  {

    /**
     * Runs after the parent's init block, so buttonView is already assigned here.
     */
    init {
        buttonView.background = ContextCompat.getDrawable(context, R.drawable.background_item_border_full)
        buttonView.setTextColor(context.resources.getColor(R.color.text, null))
    }
}
