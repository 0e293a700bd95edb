/*
 * Wraps a vertical RecyclerView together with a loading indicator and a message text. Each public
 * method except refresh leaves exactly one of the three visible. The usual order is startLoading,
 * then setAdapter once data is ready. After that, refresh and scrollToBottom act on the attached
 * adapter, and setText can show a message at any point.
 */
package com.garmerix.core.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garmerix.core.R

class ListView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    lateinit var root: View
    lateinit var listView: RecyclerView
    lateinit var loadingView: View
    lateinit var textView: TextView

    init {
        root = inflate(context, R.layout.control_list, this)
        listView = root.findViewById(R.id.controlList)
        loadingView = root.findViewById(R.id.controlListLoading)
        textView = root.findViewById(R.id.controlListMessage)

        listView.layoutManager = LinearLayoutManager(context)
    }

    fun startLoading() {
        listView.visibility = View.GONE
        loadingView.visibility = View.VISIBLE
        textView.visibility = View.GONE
    }

    fun setAdapter(
        adapter: RecyclerView.Adapter<*>,
        text: String
    ) {
        loadingView.visibility = View.GONE

        // The adapter is always attached, so refresh and scrollToBottom act on it; an empty one
        // shows the text instead of the list.
        listView.adapter = adapter
        // The choice uses the item count at this moment. refresh does not check it again, so
        // switching between the message and the list needs another setAdapter call.
        if (adapter.itemCount > 0) {
            listView.visibility = View.VISIBLE
            textView.visibility = View.GONE
        }
        else {
            setText(text)
        }
    }

    fun refresh() {
        listView.adapter?.notifyDataSetChanged()
    }

    fun scrollToBottom() {
        // Posted so the scroll runs after pending layout. For an adapter with 5 items it scrolls
        // to position 4.
        listView.post {
            listView.adapter?.let {
                listView.scrollToPosition(it.itemCount - 1)
            }
        }
    }

    fun setText(text: String) {
        listView.visibility = View.GONE
        loadingView.visibility = View.GONE
        textView.text = text
        textView.visibility = View.VISIBLE
    }
}
