package com.garmerix.core.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * Items are passed to action as Any?, so callers cast them back to their own type.
 */
abstract class BaseAdapter(private val items: ArrayList<Any?>, private val action: (Any?) -> Unit, @LayoutRes private val layoutResId: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    //Create ViewHolder
    abstract fun createViewHolder(view: View): RecyclerView.ViewHolder

    override fun getItemCount() = this.items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(this.layoutResId, parent, false)
        return this.createViewHolder(view)
    }

    //Bind ViewHolder
    open fun bind(holder: RecyclerView.ViewHolder, item: Any?) {
        //Selected action
        holder.itemView.setOnClickListener { itemSelected(item) }
    }

    /**
     * Position indexes items directly, so items must keep the size getItemCount reported.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bind(holder, items[position])
    }

    open fun itemSelected(item: Any?) {
        action.invoke(item)
    }
}
