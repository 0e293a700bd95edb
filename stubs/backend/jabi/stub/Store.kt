// Stand-in for the backend's storage: the in-memory records of the replacement API server
// (accounts, items, images, conversations, payment records), loaded from its data file.
package jabi.stub

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal const val WEB_DATE = "yyyy-MM-dd HH:mm:ss"

internal fun webDate(date: Date): String = SimpleDateFormat(WEB_DATE, Locale.ROOT).format(date)

internal fun parseWebDate(value: String): Date = try {
    SimpleDateFormat(WEB_DATE, Locale.ROOT).parse(value)!!
} catch (e: ParseException) {
    throw IllegalArgumentException("Bad date $value")
}

/** Base64 as the client may send it (with or without line breaks), normalized to one line. */
internal fun normalizeBase64(value: String): String =
    Base64.getEncoder().encodeToString(Base64.getMimeDecoder().decode(value))

class Account(
    val id: Long,
    val username: String,
    var password: String,
    val email: String,
    val name: String,
    val activated: Boolean,
    var isSeller: Boolean,
    var customerId: String,
    var defaultPaymentMethodId: String,
    var sellerId: String,
    var icon: String?
) {
    var aesKey: ByteArray? = null
    var iv: ByteArray? = null
    var pushToken: String? = null

    /** The account as core's User.createFromJson reads it, for its owner. */
    fun privateJson(): JSONObject = publicJson().put("Email", email)
        .put("CustomerId", customerId)
        .put("DefaultPaymentMethodId", defaultPaymentMethodId)
        .put("IsSeller", if (isSeller) 1 else 0)
        .put("SellerId", sellerId)

    /** The account as other users see it (no email or payment ids). */
    fun publicJson(): JSONObject = JSONObject().put("Id", id).put("Username", username).put("Email", "")
        .put("Name", name).apply { icon?.let { put("Icon", it) } }

    companion object {
        fun fromJson(json: JSONObject) = Account(
            json.getLong("Id"), json.getString("Username"), json.getString("Password"),
            json.getString("Email"), json.optString("Name", ""), json.optBoolean("Activated", true),
            json.optInt("IsSeller", 0) == 1, json.optString("CustomerId", ""),
            json.optString("DefaultPaymentMethodId", ""), json.optString("SellerId", ""),
            json.optString("Icon", "").ifEmpty { null }
        )
    }
}

class Image(val id: Long, val itemId: Long, var source: String) {
    fun json(): JSONObject = JSONObject().put("Id", id).put("ItemId", itemId).put("Source", source)
}

class Item(
    val id: Long,
    var title: String,
    var description: String,
    var price: Double,
    var quantity: Int,
    val publishDate: String,
    val userId: Long,
    var sellerId: String,
    val images: MutableList<Image>
) {
    fun json(): JSONObject = JSONObject().put("Id", id).put("Title", title).put("Description", description)
        .put("Price", price).put("Quantity", quantity).put("PublishDate", publishDate).put("UserId", userId)
        .put("SellerId", sellerId).put("Images", JSONArray(images.map { it.json() }))
}

class Card(val paymentMethodId: String, val brand: String, val last4: String, val expMonth: Int, val expYear: Int) {
    fun isValid(): Boolean {
        val now = Calendar.getInstance()
        val thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
        return expYear * 12 + expMonth >= thisMonth
    }

    fun json(): JSONObject = JSONObject().put("payment_method_id", paymentMethodId).put("brand", brand)
        .put("last4", last4).put("is_valid", isValid())

    companion object {
        fun fromJson(json: JSONObject) = Card(
            json.getString("payment_method_id"), json.getString("brand"), json.getString("last4"),
            json.getInt("exp_month"), json.getInt("exp_year")
        )

        /** Reads the card values the payment SDK stand-in encodes in its ids: pm_<brand>_<last4>_<MMYY>_<random>. */
        fun fromPaymentMethodId(id: String): Card? {
            val match = Regex("pm_([a-z]+)_(\\d{4})_(\\d{2})(\\d{2})_[A-Za-z0-9]+").matchEntire(id) ?: return null
            val (brand, last4, month, year) = match.destructured
            return Card(id, brand, last4, month.toInt(), 2000 + year.toInt())
        }
    }
}

class Customer(val id: String, val name: String, val email: String, val cards: MutableList<Card>) {
    companion object {
        fun fromJson(json: JSONObject) = Customer(
            json.getString("id"), json.optString("name", ""), json.optString("email", ""),
            json.optJSONArray("cards").objects().map { Card.fromJson(it) }.toMutableList()
        )
    }
}

class Seller(
    val accountId: String,
    val email: String,
    val country: String,
    val currency: String,
    val onboardingCompleted: Boolean,
    var available: Double,
    var instantAvailable: Double,
    var pending: Double,
    val missingRequired: JSONArray,
    val missingOptional: JSONArray
) {
    fun fundsJson(): JSONObject = JSONObject().put("available", available)
        .put("instant_available", instantAvailable).put("pending", pending)

    /** The account as SellerAccount.createFromJson reads it. */
    fun json(): JSONObject = JSONObject().put("account_id", accountId).put("email", email).put("country", country)
        .put("default_currency", currency).put("charges_enabled", onboardingCompleted)
        .put("payouts_enabled", onboardingCompleted).put("onboarding_completed", onboardingCompleted)
        .put("funds", fundsJson()).put("missing_required", missingRequired).put("missing_optional", missingOptional)

    companion object {
        fun fromJson(json: JSONObject): Seller {
            val funds = json.optJSONObject("funds") ?: JSONObject()
            return Seller(
                json.getString("account_id"), json.optString("email", ""), json.getString("country"),
                json.getString("default_currency"), json.optBoolean("onboarding_completed", false),
                funds.optDouble("available", 0.0), funds.optDouble("instant_available", 0.0),
                funds.optDouble("pending", 0.0),
                json.optJSONArray("missing_required") ?: JSONArray(), json.optJSONArray("missing_optional") ?: JSONArray()
            )
        }
    }
}

class Message(val id: Long, val conversationId: Long, val sender: Long, val text: String, val offerType: Int, val value: Double) {
    fun json(): JSONObject = JSONObject().put("Id", id).put("ConversationId", conversationId).put("Sender", sender)
        .put("Message", text).put("OfferType", offerType).put("Value", value)
}

class Conversation(val id: Long, val userFrom: Long, val userTo: Long, val itemId: Long) {
    val messages = mutableListOf<Message>()
    var lastUpdated: Date = Date()
}

internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

/** All records of the server; every access goes through the server's lock. */
class Store(data: JSONObject) {
    val accounts = mutableListOf<Account>()
    val items = mutableListOf<Item>()
    val customers = mutableListOf<Customer>()
    val sellers = mutableListOf<Seller>()
    val conversations = mutableListOf<Conversation>()
    val transactions = mutableListOf<JSONObject>()
    /** country, default_currency and the missing documents of a newly created seller account. */
    val newSeller: JSONObject = data.optJSONObject("new_seller") ?: JSONObject()
    val fees: JSONObject = data.optJSONObject("fees") ?: JSONObject()
    val terms: String = data.optString("terms", "")

    init {
        data.optJSONArray("users").objects().forEach { addAccount(it) }
        data.optJSONArray("customers").objects().forEach { customers.add(Customer.fromJson(it)) }
        data.optJSONArray("sellers").objects().forEach { sellers.add(Seller.fromJson(it)) }
        data.optJSONArray("items").objects().forEach { addItem(it) }
    }

    fun addAccount(json: JSONObject): Account {
        val account = Account.fromJson(if (json.has("Id")) json else JSONObject(json.toString()).put("Id", nextAccountId()))
        require(account(account.username) == null && accounts.none { it.id == account.id }) { "duplicate user ${account.username}" }
        accounts.add(account)
        return account
    }

    /** Adds an item in the data file's form (its images as {"Id", "Source"}); ids are assigned when absent. */
    fun addItem(json: JSONObject): Item {
        val id = if (json.has("Id")) json.getLong("Id") else nextItemId()
        val owner = accounts.first { it.id == json.getLong("UserId") }
        val item = Item(
            id, json.getString("Title"), json.optString("Description", ""), json.getDouble("Price"),
            json.optInt("Quantity", 1), json.optString("PublishDate", webDate(Date())), owner.id, owner.sellerId,
            mutableListOf()
        )
        items.add(item)
        json.optJSONArray("Images").objects().forEach {
            val imageId = if (it.has("Id")) it.getLong("Id") else nextImageId()
            item.images.add(Image(imageId, id, normalizeBase64(it.getString("Source"))))
        }
        return item
    }

    fun account(username: String) = accounts.firstOrNull { it.username == username }
    fun account(id: Long) = accounts.firstOrNull { it.id == id }
    fun item(id: Long) = items.firstOrNull { it.id == id }
    fun customer(id: String) = customers.firstOrNull { it.id == id }
    fun seller(id: String) = sellers.firstOrNull { it.accountId == id }
    fun conversation(id: Long) = conversations.firstOrNull { it.id == id }

    fun nextAccountId() = (accounts.maxOfOrNull { it.id } ?: 0) + 1
    fun nextItemId() = (items.maxOfOrNull { it.id } ?: 0) + 1
    fun nextImageId() = (items.flatMap { it.images }.maxOfOrNull { it.id } ?: 0) + 1
    fun nextConversationId() = (conversations.maxOfOrNull { it.id } ?: 0) + 1
    fun nextMessageId() = (conversations.flatMap { it.messages }.maxOfOrNull { it.id } ?: 0) + 1
    fun nextTransactionId() = (transactions.maxOfOrNull { it.getLong("Id") } ?: 0) + 1
}
