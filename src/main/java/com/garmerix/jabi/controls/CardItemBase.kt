/*
 * Base view for one card row: it inflates the layout given by the subclass into itself and keeps
 * the status icon and the card text view. init sets the text first, then passes status and
 * selection to the subclass through setStatus and setSelection, in that order. The lookups run
 * during construction, so each subclass layout must contain cardStatus and cardText.
 */
package com.garmerix.jabi.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner

import com.garmerix.jabi.R
import com.garmerix.jabi.data.CardBase
import com.garmerix.jabi.viewmodels.JabiViewModel

abstract class CardItemBase(context: Context, attrs: AttributeSet?, layoutResId: Int) :
    RelativeLayout(context, attrs) {

    /**
     * With this view as parent, View.inflate attaches the layout as children and returns this view
     * itself, so root is this control.
     */
    var root: View = View.inflate(context, layoutResId, this)

    var cardStatusView: ImageView = root.findViewById(R.id.cardStatus)
    private var cardTextView: TextView = root.findViewById(R.id.cardText)

    fun init(card: CardBase, viewModel: JabiViewModel, lifecycleOwner: LifecycleOwner) {
        setText(card.last4)
        setStatus(card)
        setSelection(card, viewModel, lifecycleOwner)
    }

    fun setText(text: String) {
        // The resource string is a format pattern, and the given text fills its placeholder.
        cardTextView.text = String.format(context.getString(R.string.control_card_item_last4), text)
    }

    abstract fun setStatus(card: CardBase)
    abstract fun setSelection(card: CardBase, viewModel: JabiViewModel, lifecycleOwner: LifecycleOwner)

}
