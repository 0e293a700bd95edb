/*
 * Turns JSON arrays from the server into typed lists of items, conversations, messages, buyer
 * cards and transactions, and builds a default item for unknown ones. Each list method gives
 * createList a per-element parser from the data class, then keeps only the elements of the wanted
 * type from what createList returns.
 */
package com.garmerix.jabi.utils

import com.garmerix.core.utils.BaseFactory
import com.garmerix.jabi.data.CardBuyer
import com.garmerix.jabi.data.Conversation
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.data.Message
import com.garmerix.jabi.data.Transaction

import java.util.Date

import org.json.JSONArray

abstract class JabiFactory : BaseFactory() {

    companion object {
        fun createJabiItemsList(jsonArray: JSONArray): ArrayList<JabiItem> {
            val base = createList(jsonArray) { JabiItem.createFromJson(it) }
            // filterIsInstance drops every element that is not a JabiItem, nulls included, and the
            // result is copied into a new ArrayList.
            return ArrayList(base.filterIsInstance<JabiItem>())
        }

        fun createConversationsList(jsonArray: JSONArray): ArrayList<Conversation> {
            val base = createList(jsonArray) { Conversation.createFromJson(it) }
            return ArrayList(base.filterIsInstance<Conversation>())
        }

        fun createMessagesList(jsonArray: JSONArray): ArrayList<Message> {
            val base = createList(jsonArray) { Message.createFromJson(it) }
            return ArrayList(base.filterIsInstance<Message>())
        }

        fun createCardsBuyersList(jsonArray: JSONArray): ArrayList<CardBuyer> {
            val base = createList(jsonArray) { CardBuyer.createFromJson(it) }
            return ArrayList(base.filterIsInstance<CardBuyer>())
        }

        fun createTransactionsList(jsonArray: JSONArray): ArrayList<Transaction> {
            val base = createList(jsonArray) { Transaction.createFromJson(it) }
            return ArrayList(base.filterIsInstance<Transaction>())
        }

        /**
         * Each call returns a new item titled and described "Unknown item", with id 0, zero
         * quantity and price, Date(0) as publish date and no images. The lack of images leaves its
         * icon null.
         */
        fun unknownJabiItem(): JabiItem {
            val unknown = "Unknown item"
            return JabiItem(
                title = unknown,
                description = unknown,
                quantity = 0,
                price = 0.0,
                publishDate = Date(0),
                images = arrayListOf(),
                creatorId = 0,
                id = 0,
                sellerId = ""
            )
        }
    }
}
