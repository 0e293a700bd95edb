/*
 * Wraps the app's server endpoints and Stripe card entry behind one method per operation, each
 * reporting its outcome through callbacks. Lookups build a URL from Config.baseUrl plus query
 * parameters and pass it to the inherited get. Calls that send a JSON body go through
 * setWithAesJabi or updateWithAesJabi, which add the AES key, IV, username and password kept in
 * LocalStorage. Card numbers are handed only to the Stripe SDK, and the payment calls afterwards
 * take Stripe ids as plain strings.
 */
package com.garmerix.jabi.net

import android.content.Context
import android.graphics.Bitmap
import com.garmerix.core.data.User
import com.garmerix.core.enums.StorageKey
import com.garmerix.core.net.GarmeRixClient
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.core.storage.LocalStorage
import com.garmerix.core.utils.DateUtil
import com.garmerix.core.utils.Encryption
import com.garmerix.jabi.config.Config
import com.garmerix.jabi.data.CardBuyer
import com.garmerix.jabi.data.CardSeller
import com.garmerix.jabi.data.Conversation
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.data.Message
import com.garmerix.jabi.data.Transaction
import com.garmerix.jabi.enums.OfferType
import com.stripe.android.ApiResultCallback
import com.stripe.android.Stripe
import com.stripe.android.model.Address
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.ArrayList
import java.util.Date

/**
 * Builds on GarmeRixClient's context, get, addUrlParameter, addIds, setWithAes, updateWithAes and
 * doubleApiCall; no method here returns a value, so callers get results only through the callbacks
 * they pass in.
 */
class JabiClient(context: Context) : GarmeRixClient(context) {

    fun getConversation(
        conversationId: Long,
        responseAction: (response: Response) -> Unit,
        failureAction: (exception: IOException) -> Unit
    ) {
        var url = "${Config.baseUrl}api/conversation.php"
        // The conversation id travels as a URL parameter, unlike the list calls below, which send
        // their filter in a JSON body.
        url = addUrlParameter(url, "ConversationId", conversationId.toString())

        get(
            url,
            LocalStorage.get(context, StorageKey.USERNAME),
            LocalStorage.get(context, StorageKey.PASSWORD),
            responseAction,
            failureAction
        )
    }

    fun getConversations(
        lastUpdated: Date?,
        responseAction: (response: Response)  -> Unit,
        failureAction: (exception: IOException) -> Unit
    ) {
        val json = JSONObject()
        // With lastUpdated null the body is the empty object "{}", so no date filter is sent;
        // otherwise the object holds one LastUpdated entry.
        if (lastUpdated != null) {
            json.put("LastUpdated", DateUtil.getWebDateFromDate(lastUpdated))
        }
        setWithAesJabi("api/conversations.php", json.toString(), responseAction, failureAction)
    }

    fun getFunds(
        responseAction: (response: Response) -> Unit,
        failureAction: (exception: IOException) -> Unit
    ) {
        get(
            "${Config.baseUrl}api/funds.php",
            LocalStorage.get(context, StorageKey.USERNAME),
            LocalStorage.get(context, StorageKey.PASSWORD),
            responseAction,
            failureAction
        )
    }

    fun getImages(ids: ArrayList<*>, responseAction: (response: Response) -> Unit, failureAction: (exception: IOException) -> Unit) {
        var url = "${Config.baseUrl}api/images.php"
        // ids is an untyped list that addIds writes into the URL, and this call passes empty
        // strings where getFunds passes the stored username and password.
        url = addIds(url, ids)

        get(url, "", "", responseAction, failureAction)
    }

    fun getItems(
        query: String? = null,
        userId: Long? = null,
        responseAction: (response: Response)  -> Unit,
        failureAction: (exception: IOException) -> Unit
    ) {
        var url = "${Config.baseUrl}api/jabi_items.php"
        // Both filters are optional and independent: with neither the URL is bare, and with both,
        // Query is added before UserId.
        if (query != null) {
            url = addUrlParameter(url, "Query", query)
        }
        if (userId != null) {
            url = addUrlParameter(url, "UserId", userId.toString())
        }

        get(url, "", "", responseAction, failureAction)
    }


    fun getTopPicks(responseAction: (response: Response) -> Unit, failureAction: (exception: IOException) -> Unit) {
        get("${Config.baseUrl}api/top_picks.php", "", "", responseAction, failureAction)
    }

    fun getTransactions(
        lastUpdated: Date?,
        responseAction: (response: Response) -> Unit,
        failureAction: (exception: IOException) -> Unit
    ) {
        val json = JSONObject()
        if (lastUpdated != null) {
            // Same pattern as getConversations, but the date key here is "Date" rather than
            // "LastUpdated", so the two bodies are not interchangeable.
            json.put("Date", DateUtil.getWebDateFromDate(lastUpdated))
        }
        setWithAesJabi("api/transactions.php", json.toString(), responseAction, failureAction)
    }

    fun login(
        username: String,
        password: String,
        token: String,
        responseAction: (response: Response) -> Unit,
        failureAction: (exception: IOException) -> Unit
    ) {
        // A new key and IV are made for each login attempt and go into the login data together
        // with the token.
        val aesKey = Encryption.createAesKey(context)
        val iv = Encryption.createIv(context)
        val json = JabiParser.getLoginData(aesKey, iv, token)
        // Fetches the RSA key first, then sends the login data
        doubleApiCall(username, password, json.toString(), "api/get_rsa_key.php", "api/login.php", responseAction, failureAction)
    }

    fun updateItem(
        item: JabiItem,
        responseAction: (response: Response) -> Unit,
        failureAction: (exception: IOException) -> Unit
    ) {
        // Updating an item goes through the update path, while uploadItem sends the same
        // item.toJson() body through the set path.
        updateWithAesJabi("api/update_jabi_item.php", item.toJson().toString(), responseAction, failureAction)
    }

    fun updateIcon(
        icon: Bitmap,
        responseAction: (response: Response) -> Unit,
        failureAction: (exception: IOException) -> Unit
    ) {
        // User.iconToJson already yields the body string, so no JSONObject is built here.
        updateWithAesJabi("api/update_user_icon.php", User.iconToJson(icon), responseAction, failureAction)
    }

    fun uploadItem(
        item: JabiItem,
        responseAction: (response: Response) -> Unit,
        failureAction: (exception: IOException) -> Unit
    ) {
        setWithAesJabi("api/upload_jabi_item.php", item.toJson().toString(), responseAction, failureAction)
    }

    fun setDefaultBuyer(card: CardBuyer, action : (Boolean) -> Unit) {
        val json = JSONObject()
        json.put("payment_method_id", card.paymentMethodId)
        // Both outcomes go to one Boolean callback: a response maps through
        // GarmeRixParser.isValid, and an IOException maps to false.
        updateWithAesJabi("api/set_default_buyer.php", json.toString(), { response -> action(GarmeRixParser.isValid(response)) }, { action(false) })
    }

    fun setDefaultSeller(card: CardSeller, action : (Boolean) -> Unit) {
        val json = JSONObject()
        // Uses the same true/false mapping as setDefaultBuyer, but identifies the card by its
        // cardId under account_id instead of a payment method id.
        json.put("account_id", card.cardId)
        updateWithAesJabi("api/set_default_seller.php", json.toString(), { response -> action(GarmeRixParser.isValid(response)) }, { action(false) })
    }

    fun sendMessage(
        message: Message,
        responseAction: (response: Response) -> Unit,
        failureAction: (exception: IOException) -> Unit
    ) {
        val json = message.toJson()
        setWithAesJabi("api/send_message.php", json.toString(), responseAction, failureAction)
    }

    fun sendMessage(
        userFromId: Long,
        item: JabiItem,
        message: Message,
        responseAction: (response: Response) -> Unit,
        failureAction: (exception: IOException) -> Unit
    ) {
        // This overload starts a conversation about an item: the recipient is the item's owner
        // (item.userId) and the item id travels with the message, while the first overload sends
        // only message.toJson() to the same endpoint.
        val json = Conversation.CREATOR.createJson(userFromId, item.userId, item.id, message)
        setWithAesJabi("api/send_message.php", json.toString(), responseAction, failureAction)
    }

    fun buyItem(
        userToId: Long,
        itemId: Long,
        paymentMethodId: String,
        customerId: String,
        sellerId: String,
        price: Double,
        conversationId: Long,
        offerType: OfferType,
        responseAction: (response: Response) -> Unit,
        failureAction: (exception: IOException) -> Unit
    ) {
        val json = Transaction.CREATOR.createJson(userToId, itemId, paymentMethodId, customerId, sellerId, price)
        // ConversationId and OfferType are added to the object createJson returns; they must be
        // put before the toString call below, or the body would leave them out.
        json.put("ConversationId", conversationId)
        json.put("OfferType", offerType.id)
        setWithAesJabi("api/payment/buy_item.php", json.toString(), responseAction, failureAction)
    }

    fun createCustomer(
        name: String,
        email: String,
        responseAction: (response: Response)  -> Unit,
        failureAction: (exception: IOException) -> Unit
    ) {
        val json = JSONObject()
        json.put("Name", name)
        json.put("Email", email)
        setWithAesJabi("api/payment/create_customer.php", json.toString(), responseAction, failureAction)
    }

    fun createSeller(
        responseAction: (response: Response)  -> Unit,
        failureAction: (exception: IOException) -> Unit
    ) {
        // The body is an empty string, not "{}" as in the optional-date calls above.
        setWithAesJabi("api/payment/create_seller.php", "", responseAction, failureAction)
    }

    fun connectPaymentToCustomer(
        paymentMethodId: String,
        customerId: String,
        responseAction: (response: Response)  -> Unit,
        failureAction: (exception: IOException) -> Unit
    ) {
        val json = JSONObject()
        json.put("payment_method_id", paymentMethodId)
        json.put("CustomerId", customerId)
        setWithAesJabi("api/payment/connect_payment_to_customer.php", json.toString(), responseAction, failureAction)
    }

    fun getStripeFee(
        transaction: Transaction,
        responseAction: (response: Response) -> Unit,
        failureAction: (exception: IOException) -> Unit
    ) {
        setWithAesJabi("api/payment/get_stripe_fee.php", transaction.toJson().toString(), responseAction, failureAction)
    }

    fun storeCreditCard(
        cardNumber: String,
        expMonth: Int,
        expYear: Int,
        cvc: String,
        name: String,
        email: String,
        phone: String,
        street: String,
        city: String,
        postalCode: String,
        state: String,
        country: String,
        responseAction: (response: String?) -> Unit,
        failureAction: (exception: Exception) -> Unit
    ) {
        // Unlike the other methods, this one never contacts the app's server: Stripe creates the
        // payment method with the publishable key, and the caller receives only its id or Stripe's
        // exception.
        val stripe = Stripe(context, Config.stripePublicKey)
        val cardParams = PaymentMethodCreateParams.Card.Builder()
            .setNumber(cardNumber)
            .setExpiryMonth(expMonth)
            .setExpiryYear(expYear)
            .setCvc(cvc)
            .build()
        val billingDetails = PaymentMethod.BillingDetails.Builder()
            .setName(name)
            .setAddress(Address(city, country, street, null, postalCode, state))
            .setEmail(email)
            .setPhone(phone)
            .build()
        val paymentMethodParams = PaymentMethodCreateParams.create(cardParams, billingDetails)

        stripe.createPaymentMethod(
            paymentMethodParams,
            callback = object : ApiResultCallback<PaymentMethod> {
                override fun onSuccess(result: PaymentMethod) {
                    // Only the PaymentMethod id leaves this callback, which is why responseAction
                    // takes a String? rather than a Response.
                    responseAction(result.id)
                }

                override fun onError(e: Exception) {
                    failureAction.invoke(e)
                }
            })
    }

    fun setWithAesJabi(
        jabiPage: String,
        json: String,
        responseAction: (response: Response) -> Unit,
        failureAction: (exception: IOException) -> Unit
    ) {
        // jabiPage is appended with no separator, so every relative path here lacks a leading
        // slash and depends on Config.baseUrl ending in one.
        val url = "${Config.baseUrl}$jabiPage"
        // The key, IV and credentials are read from LocalStorage on every call rather than cached
        // in fields, so a value saved there takes effect on the next request.
        setWithAes(
            url,
            json,
            LocalStorage.get(context, StorageKey.AES_KEY),
            LocalStorage.get(context, StorageKey.IV),
            LocalStorage.get(context, StorageKey.USERNAME),
            LocalStorage.get(context, StorageKey.PASSWORD),
            responseAction,
            failureAction
        )
    }

    fun updateWithAesJabi(
        jabiPage: String,
        json: String,
        responseAction: (response: Response) -> Unit,
        failureAction: (exception: IOException) -> Unit
    ) {
        val url = "${Config.baseUrl}$jabiPage"
        // Builds the URL and reads storage exactly as setWithAesJabi does; only the inherited call
        // differs, and it serves the update_ and set_default_ endpoints.
        updateWithAes(
            url,
            json,
            LocalStorage.get(context, StorageKey.AES_KEY),
            LocalStorage.get(context, StorageKey.IV),
            LocalStorage.get(context, StorageKey.USERNAME),
            LocalStorage.get(context, StorageKey.PASSWORD),
            responseAction,
            failureAction
        )
    }
}
