/*
 * Shows a conversation's messages in a RecyclerView, labelling and aligning each by whether the
 * given user sent it. The base adapter gets the message list and item layout; createViewHolder
 * wraps each inflated view, and bind fills its two text views.
 */
package com.garmerix.jabi.ui.conversation

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmerix.core.adapters.BaseAdapter
import com.garmerix.core.data.User
import com.garmerix.jabi.R
import com.garmerix.jabi.data.Message

class ConversationAdapter (
    messages: ArrayList<Message>, private val user: User, private val recipient: User?, private val context: Context
) : BaseAdapter<ConversationAdapter.MessageViewHolder, Message>(
    items = messages,
    action = { },
    layoutResId = R.layout.item_message
) {

    override fun createViewHolder(view: View) = MessageViewHolder(view)

    // A message whose sender equals the user's id sits at the start under a "me" label; any other
    // sits at the end under the recipient's username, or an unknown-sender label when recipient is
    // null.
    override fun bind(holder: MessageViewHolder, item: Message) {
        super.bind(holder, item)

        if(item.sender == this.user.id) {
            // Each branch sets both gravities because a recycled holder keeps whatever gravity its
            // previous message gave it.
            holder.userView.gravity = Gravity.START
            holder.messageView.gravity = Gravity.START

            holder.userView.text = this.context.getString(R.string.fragment_conversation_sender_me)
        }
        else {
            holder.userView.gravity = Gravity.END
            holder.messageView.gravity = Gravity.END

            holder.userView.text = this.recipient?.username ?: this.context.getString(R.string.fragment_conversation_sender_unknown)
        }

        holder.messageView.text = item.getValueText(this.context)
    }

    // Looks up both text views once per holder, so bind needs no findViewById calls.
    class MessageViewHolder (view: View) : RecyclerView.ViewHolder(view) {
        val userView: TextView = view.findViewById(R.id.itemUser)
        val messageView: TextView = view.findViewById(R.id.itemMessage)
    }
}
