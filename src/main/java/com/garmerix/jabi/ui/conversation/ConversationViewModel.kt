/*
 * Keeps the state of one conversation screen. setData copies the conversation's id and item, picks
 * the other participant as recipient and publishes the conversation's message list. addMessage
 * then appends to whatever list is current.
 */
package com.garmerix.jabi.ui.conversation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garmerix.core.data.User
import com.garmerix.jabi.data.Conversation
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.data.Message

class ConversationViewModel : ViewModel() {

    var item: JabiItem? = null
        private set
    var conversationId: Long? = null
        private set
    var recipient: User? = null
        private set
    private val _messages = MutableLiveData<ArrayList<Message>>()
    val messages: LiveData<ArrayList<Message>> = _messages

    init {
        _messages.value = arrayListOf()
    }

    fun setData(conversation: Conversation, user: User) {
        conversationId = conversation.id
        // The recipient is the other party: if the given user is userFrom, the recipient is
        // userTo; otherwise it is userFrom.
        recipient = if (conversation.userFrom.id == user.id) {
            conversation.userTo
        } else {
            conversation.userFrom
        }
        item = conversation.item
        _messages.value = conversation.messages
    }

    fun addMessage(message: Message) {
        // The list is changed in place, then assigned back so observers are notified. After
        // setData it is the same ArrayList object the Conversation holds, so appends also show up
        // there.
        val currentList = _messages.value ?: arrayListOf()
        currentList.add(message)
        _messages.value = currentList
    }
}
