/*
 * Vertical card list inflated from control_card_list, with a title and a container. init either
 * sets or hides the title, then observes the cards LiveData, and each new list rebuilds the
 * container through setCards. Subclasses supply the title resource, the view for each card, the
 * trailing add button and the click action. The container always ends with the add item, so an
 * empty list shows just that button.
 */
package com.garmerix.jabi.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData

import com.garmerix.jabi.R
import com.garmerix.jabi.data.CardBase
import com.garmerix.jabi.viewmodels.JabiViewModel

abstract class CardListBase(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    var root: View = View.inflate(context, R.layout.control_card_list, this)

    private var titleView: TextView = root.findViewById(R.id.cardListTitle)
    private var containerView: LinearLayout = root.findViewById(R.id.cardListContainer)

    open fun init(
        cards: LiveData<ArrayList<CardBase>>,
        viewModel: JabiViewModel,
        lifecycleOwner: LifecycleOwner,
        showTitle: Boolean = true,
        newCardAction: () -> Unit) {

        // getTitleResId is called only when the title is shown.
        if (showTitle) {
            val title = context.getString(getTitleResId())
            setTitle(title)
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }

        // LiveData delivers the current list and later ones only while lifecycleOwner is active,
        // so the rows are rebuilt on each delivery.
        cards.observe(lifecycleOwner) { list ->
            setCards(list, viewModel, lifecycleOwner, newCardAction)
        }
    }

    private fun setTitle(title: String) {
        titleView.text = title
    }

    fun setCards(
        cards: ArrayList<CardBase>,
        viewModel: JabiViewModel,
        lifecycleOwner: LifecycleOwner,
        newCardAction: () -> Unit
    ) {
        // Clearing first means repeated deliveries replace the rows instead of appending
        // duplicates.
        containerView.removeAllViews()

        for (card in cards) {
            val cardItem = createCardItem(card, viewModel, lifecycleOwner)
            // Each listener captures its own card, so tapping a row passes that row's card to
            // setDefaultAction.
            cardItem.setOnClickListener {
                setDefaultAction(card, viewModel)
            }

            containerView.addView(cardItem)
        }

        // Added after the loop, so it always comes last.
        val newCardItem = createNewItem(newCardAction)
        containerView.addView(newCardItem)
    }

    abstract fun getTitleResId(): Int
    abstract fun createCardItem(card: CardBase, viewModel: JabiViewModel, lifecycleOwner: LifecycleOwner): CardItemBase
    abstract fun createNewItem(newCardAction: () -> Unit): CardItemNew
    abstract fun setDefaultAction(card: CardBase, viewModel: JabiViewModel)
}
