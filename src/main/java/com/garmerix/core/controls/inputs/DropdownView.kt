/*
 * Puts a Spinner of BaseItem entries, filled through DropdownAdapter, in the shared labelled input
 * layout. Call init before getValue, setValue or validateInput, because init creates the adapter
 * that those methods read. After preselecting the default, init reports each later selection to
 * the callback as a BaseItem.
 */
package com.garmerix.core.controls.inputs

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.garmerix.core.R
import com.garmerix.core.adapters.DropdownAdapter
import com.garmerix.core.data.BaseItem

class DropdownView(context:Context, attrs:AttributeSet):
    BaseInputView(
        R.layout.control_dropdown,
        context,
        attrs
    ) {
    lateinit var valueView:Spinner
    lateinit var adapter: DropdownAdapter


    init {
        valueView = root.findViewById(R.id.controlDropdownValue)
    }

    fun init(label: String, list: ArrayList<BaseItem>, defaultValue: BaseItem?, onValueChanged:(BaseItem)->Unit) {
        initBase(label)

        adapter = DropdownAdapter(context, list)
        valueView.adapter = adapter

        setValue(defaultValue)
        valueView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                onValueChanged(getValue())
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    fun getValue():BaseItem {
        return valueView.selectedItem as BaseItem
    }

    fun setValue(value: BaseItem?) {
        if (value == null) { return }

        for (i in 0 until adapter.count) {
            // Items are matched by name, not by id or identity. The first match wins, and no match
            // leaves the current selection unchanged.
            if ((adapter.getItem(i) as BaseItem).name == value.name) {
                valueView.setSelection(i)
                break
            }
        }
    }

    override fun validateInput(): Boolean {
        val value = getValue()
        // An item whose id is 0 counts as no choice. For example, a placeholder entry with id 0L
        // fails validation and shows the error.
        val valid = (value.id != 0L)
        showError(!valid)

        return valid
    }

}
