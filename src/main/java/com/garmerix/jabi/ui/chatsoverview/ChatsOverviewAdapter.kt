/*
 * Binds each Conversation in the list to a row from item_conversation, showing the conversation's
 * name and the text of its most recent message. The list, click action and layout go to
 * BaseAdapter, and this class supplies only the view holder and the text binding.
 */
package com.garmerix.jabi.ui.chatsoverview

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmerix.core.adapters.BaseAdapter
import com.garmerix.jabi.R
import com.garmerix.jabi.data.Conversation
import com.garmerix.jabi.data.Message

class ChatsOverviewAdapter(list: ArrayList<Conversation>, val context: Context, action: (Conversation) -> Unit) :
    BaseAdapter<ChatsOverviewAdapter.ConversationViewHolder, Conversation>(list, action, R.layout.item_conversation) {

    /**
     * Holds the two text views of one row, looked up once when the holder is created.
     */
    class ConversationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.itemName)
        val messageView: TextView = view.findViewById(R.id.itemMessage)
    }

    override fun createViewHolder(view: View) = ConversationViewHolder(view)

    override fun bind(holder: ConversationViewHolder, item: Conversation) {
        super.bind(holder, item)
        holder.nameView.text = item.item.name
        // last() throws if a conversation has no messages, so every bound conversation needs at
        // least one; the text comes from the message's getValueText using the adapter's context.
        holder.messageView.text = item.messages.last().getValueText(context)
    }
}
