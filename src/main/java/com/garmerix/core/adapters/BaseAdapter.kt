/*
 * Base RecyclerView adapter that inflates the same layout for every row, hands the view to the
 * subclass's createViewHolder, and binds each list entry cast to T. The default bind makes the
 * whole row clickable and routes taps through itemSelected to the constructor's action.
 */
package com.garmerix.core.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * Items are bound and passed to action as T.
 */
abstract class BaseAdapter<VH : RecyclerView.ViewHolder, T>(private val items: ArrayList<*>, private val action: (T) -> Unit, @LayoutRes private val layoutResId: Int) : RecyclerView.Adapter<VH>() {
    //Create ViewHolder
    abstract fun createViewHolder(view: View): VH

    override fun getItemCount() = this.items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout params resolve.
        val view = LayoutInflater.from(parent.context).inflate(this.layoutResId, parent, false)
        return this.createViewHolder(view)
    }

    //Bind ViewHolder
    open fun bind(holder: VH, item: T) {
        //Selected action
        holder.itemView.setOnClickListener { itemSelected(item) }
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // The list is typed ArrayList<*>, so this cast is unchecked; a wrong element type only
        // fails where T's members are used.
        @Suppress("UNCHECKED_CAST")
        bind(holder, items[position] as T)
    }

    /**
     * Open so subclasses can intercept a selection; the default just forwards the item to action.
     */
    open fun itemSelected(item: T) {
        action.invoke(item)
    }
}
