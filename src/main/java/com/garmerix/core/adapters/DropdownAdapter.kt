/*
 * ArrayAdapter for dropdowns of BaseItem. The closed view shows the item name, styled InfoText
 * when its id is 0 and NormalText otherwise. In the opened list, id-0 items are drawn with the
 * item_empty layout instead of a text row.
 */
package com.garmerix.core.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.garmerix.core.R
import com.garmerix.core.data.BaseItem

class DropdownAdapter(ctx: Context, items: ArrayList<BaseItem>) : ArrayAdapter<BaseItem>(ctx, R.layout.control_dropdown_main, items) {
    private val inflater: LayoutInflater = LayoutInflater.from(ctx)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // convertView is reused and cast to TextView, so the root of control_dropdown_main must be
        // a TextView.
        val view: TextView = (convertView ?: inflater.inflate(R.layout.control_dropdown_main, parent, false)) as TextView
        getItem(position)?.let {
            if (it.id != 0L) view.setTextAppearance(R.style.NormalText)
            else view.setTextAppearance(R.style.InfoText)
            view.text = it.name
        }
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getItem(position)?.let {
            // For an id-0 or null item, a fresh item_empty view is inflated every time and
            // convertView is ignored. Otherwise a recycled TextView only gets its text reset.
            if (it.id != 0L) {
                (convertView as? TextView)?.apply { text = it.name }
                    ?: (inflater.inflate(R.layout.control_dropdown_item, parent, false) as TextView).apply { text = it.name }
            }
            else inflater.inflate(R.layout.item_empty, parent, false)
        } ?: inflater.inflate(R.layout.item_empty, parent, false)
    }
}
