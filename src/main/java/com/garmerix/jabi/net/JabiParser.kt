/*
 * Turns server responses and push payloads into the app's data objects, and builds the JSON body
 * for a login request. Each response reader takes its body from getDecryptedData with the given
 * context, except getJabiItems, which uses readResponse. It parses that body as a JSON object or
 * array and hands it to the matching createFromJson or JabiFactory list builder. The readers share
 * no state and need no call order. Most of them catch JSONException and return null or an empty
 * list, so callers must treat those results as a failed parse.
 */
package com.garmerix.jabi.net

import android.content.Context
import com.garmerix.core.data.User
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.jabi.data.CardBuyer
import com.garmerix.jabi.data.Conversation
import com.garmerix.jabi.data.Funds
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.data.LoginData
import com.garmerix.jabi.data.Message
import com.garmerix.jabi.data.SellerAccount
import com.garmerix.jabi.data.Transaction
import com.garmerix.jabi.utils.JabiFactory
import com.google.firebase.messaging.RemoteMessage
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class JabiParser : GarmeRixParser() {

    companion object {

        // ----------
        // functions to get JSON data for requests
        @Throws(JSONException::class)
        fun getLoginData(aesKey: String, iv: String, token: String): JSONObject {
            // The key names AesKey, Iv and Token are sent as written, so renaming any of them
            // changes the request body.
            val keys = JSONObject()
            keys.put("AesKey", aesKey)
            keys.put("Iv", iv)
            keys.put("Token", token)
            return keys
        }


        @Throws(JSONException::class)
        fun getNotificationData(remoteMessage: RemoteMessage): Pair<String?, Message?> {
            // Title and Message are looked up in the push data map, and either may be absent.
            val title = remoteMessage.data["Title"]
            val messageJson = remoteMessage.data["Message"]

            // Only a present Message string is parsed. A missing one gives a null message, while a
            // malformed one throws JSONException to the caller because this method has no catch.
            val message = if (messageJson != null) {
                val messageJSONObject = JSONObject(messageJson)
                Message.createFromJson(messageJSONObject)
            } else null

            return Pair(title, message)
        }


        fun getConversations(response: Response, context: Context): ArrayList<Conversation> {
            // A parse failure gives an empty list, so callers cannot tell an error from a response
            // that holds no conversations.
            return try {
                val conversationsData = getDecryptedData(response, context)
                val jsonArray = JSONArray(conversationsData)
                JabiFactory.createConversationsList(jsonArray)
            } catch (e: JSONException) {
                ArrayList()
            }
        }

        fun getConversation(response: Response, context: Context): Conversation? {
            return try {
                val conversationData = getDecryptedData(response, context)
                val jsonObject = JSONObject(conversationData)
                Conversation.createFromJson(jsonObject)
            } catch (e: JSONException) {
                null
            }
        }

        fun getFunds(response: Response, context: Context): Funds? {
            return try {
                val fundsData = getDecryptedData(response, context)
                val jsonObject = JSONObject(fundsData)
                Funds.createFromJson(jsonObject)
            } catch (e: JSONException) {
                null
            }
        }

        fun getJabiItems(response: Response): ArrayList<JabiItem> {
            // Unlike the other readers, this reads the body with readResponse instead of
            // getDecryptedData and does not catch JSONException. A malformed body therefore throws
            // to the caller instead of giving an empty list.
            val itemData = readResponse(response)
            val jsonArray = JSONArray(itemData)
            return JabiFactory.createJabiItemsList(jsonArray)
        }

        fun getJabiItem(response: Response, context: Context): JabiItem? {
            return try {
                val itemData = getDecryptedData(response, context)
                val jsonObject = JSONObject(itemData)
                JabiItem.createFromJson(jsonObject)
            } catch (e: JSONException) {
                null
            }
        }

        fun getLoginData(response: Response, context: Context): LoginData {
            var user: User? = null
            var topPicks: ArrayList<JabiItem> = ArrayList()
            var cardsBuyersList = ArrayList<CardBuyer>()
            var sellerAccount: SellerAccount? = null
            // Fields are filled in order, and the empty catch keeps whatever was set before a
            // failure. For example, if TopPicks is missing, user is already parsed, but topPicks,
            // cardsBuyersList and sellerAccount keep their empty or null defaults. A LoginData is
            // still returned after any JSONException.
            try {
                val loginData = getDecryptedData(response, context)
                val loginJson = JSONObject(loginData)
                user = User.createFromJson(loginJson.getJSONObject("User"))

                topPicks = JabiFactory.createJabiItemsList(loginJson.getJSONArray("TopPicks"))
                cardsBuyersList = JabiFactory.createCardsBuyersList(loginJson.getJSONArray("CardsBuyers"))
                // The seller account is read from the object stored under the SellerId key.
                sellerAccount = SellerAccount.createFromJson(loginJson.getJSONObject("SellerId"))
            } catch (e: JSONException) {}
            return LoginData(user, topPicks, cardsBuyersList, sellerAccount)
        }

        fun getMessage(response: Response, context: Context): Message? {
            return try {
                val messageData = getDecryptedData(response, context)
                val jsonObject = JSONObject(messageData)
                Message.createFromJson(jsonObject)
            } catch (e: JSONException) {
                null
            }
        }

        fun getTransactions(response: Response, context: Context): ArrayList<Transaction> {
            return try {
                val transactionsData = getDecryptedData(response, context)
                val jsonArray = JSONArray(transactionsData)
                JabiFactory.createTransactionsList(jsonArray)
            } catch (e: JSONException) {
                ArrayList()
            }
        }

        fun getCardBuyer(response: Response, context: Context): CardBuyer? {
            return try {
                val cardData = getDecryptedData(response, context)
                val jsonObject = JSONObject(cardData)
                CardBuyer.createFromJson(jsonObject)
            } catch (e: JSONException) {
                null
            }
        }

        /**
         * Returns the parsed account paired with its onboarding URL, or null if the body or the
         * account fails to parse.
         */
        fun getSellerAccount(response: Response, context: Context): Pair<SellerAccount, String>? {
            return try {
                val data = getDecryptedData(response, context)
                val jsonObject = JSONObject(data)
                val account = SellerAccount.createFromJson(jsonObject)
                // The onboarding URL is optional: a missing onboarding_url key gives an empty
                // string instead of failing the whole result.
                val onboardingURL = jsonObject.optString("onboarding_url", "")
                Pair(account, onboardingURL)
            } catch (e: JSONException) {
                null
            }
        }
    }
}
