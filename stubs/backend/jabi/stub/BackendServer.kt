// Stand-in for the app's backend API (api/*.php, api/payment/*.php, terms_and_conditions/): a small
// HTTP server on localhost written from the client's calls, with in-memory state from a data file.
// Payments go to a billing service whose charges are declined unless a test sets chargesPaid.
package jabi.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.GeneralSecurityException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.util.Base64
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BackendServer(data: JSONObject, port: Int = 0) {

    constructor(dataFile: File, port: Int = 0) : this(JSONObject(dataFile.readText()), port)

    /** The billing service's answer to a charge: declined unless a test sets this. */
    @Volatile
    var chargesPaid = false

    private val lock = Any()
    private val store = Store(data)
    private val rsaKeys = HashMap<String, KeyPair>()
    private val pendingAccounts = HashMap<String, String>()
    private val resetsArmed = HashSet<String>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor = Executors.newFixedThreadPool(4) { Thread(it, "backend-stub").apply { isDaemon = true } }

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://localhost:$port/"

    fun start() {
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** Adds an item in the data file's form; returns its id. */
    fun addItem(json: JSONObject): Long = synchronized(lock) { store.addItem(json).id }

    /** Reads the server's records, e.g. a test checking that a purchase was recorded. */
    fun <T> inspect(read: (Store) -> T): T = synchronized(lock) { read(store) }

    private class Request(
        val method: String, val path: String, val query: Map<String, String>,
        val username: String, val password: String, val body: String
    )

    private class Reply(val code: Int, val body: String = "", val type: String = "application/json; charset=utf-8")

    private class Fail(val code: Int, message: String) : Exception(message)

    private class Route(val method: String, val locked: Boolean, val handler: (Request) -> Reply)

    private val routes = mapOf(
        "/api/get_rsa_key.php" to Route("GET", false) { rsaKeyReply(it.username) },
        "/api/pre_register.php" to Route("GET", false, ::preRegister),
        "/api/login.php" to Route("POST", true, ::login),
        "/api/logout.php" to Route("GET", true, ::logout),
        "/api/register.php" to Route("POST", true, ::register),
        "/api/validate_email.php" to Route("POST", true, ::validateEmail),
        "/api/reset_password.php" to Route("GET", true, ::resetPassword),
        "/api/top_picks.php" to Route("GET", true) { Reply(200, JSONArray(topPicks().map { it.json() }).toString()) },
        "/api/jabi_items.php" to Route("GET", true, ::items),
        "/api/images.php" to Route("GET", true, ::images),
        "/api/upload_jabi_item.php" to Route("POST", true, ::uploadItem),
        "/api/update_jabi_item.php" to Route("PUT", true, ::updateItem),
        "/api/update_user_icon.php" to Route("PUT", true, ::updateIcon),
        "/api/send_message.php" to Route("POST", true, ::sendMessage),
        "/api/conversation.php" to Route("GET", true, ::conversation),
        "/api/conversations.php" to Route("POST", true, ::conversations),
        "/api/funds.php" to Route("GET", true, ::funds),
        "/api/set_default_buyer.php" to Route("PUT", true, ::setDefaultBuyer),
        "/api/payment/create_customer.php" to Route("POST", true, ::createCustomer),
        "/api/payment/connect_payment_to_customer.php" to Route("POST", true, ::connectPayment),
        "/api/payment/create_seller.php" to Route("POST", true, ::createSeller),
        "/api/payment/buy_item.php" to Route("POST", true, ::buyItem),
        "/terms_and_conditions/" to Route("GET", true) { termsPage() }
    )

    //region HTTP
    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val request = parse(exchange)
            val route = routes[request.path]
                ?: if (request.path.startsWith("/onboarding/")) Route("GET", true, ::onboardingPage) else throw Fail(404, "Not found")
            if (request.method != route.method) throw Fail(405, "Method not allowed")
            if (route.locked) synchronized(lock) { route.handler(request) } else route.handler(request)
        } catch (fail: Fail) {
            Reply(fail.code, fail.message ?: "", "text/plain; charset=utf-8")
        } catch (bad: JSONException) {
            Reply(400, "Bad request: ${bad.message}", "text/plain; charset=utf-8")
        } catch (bad: IllegalArgumentException) {
            Reply(400, "Bad request: ${bad.message}", "text/plain; charset=utf-8")
        } catch (error: Exception) {
            Reply(500, "Server error: $error", "text/plain; charset=utf-8")
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun parse(exchange: HttpExchange): Request {
        val auth = exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Basic ") }
        // okhttp's Credentials.basic encodes as ISO-8859-1
        val credentials = auth?.let { String(Base64.getDecoder().decode(it.substring(6).trim()), Charsets.ISO_8859_1) } ?: ":"
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val pair = it.split("=", limit = 2)
            URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }
        val path = exchange.requestURI.path.let { if (it == "/terms_and_conditions") "$it/" else it }
        return Request(
            exchange.requestMethod, path, query, credentials.substringBefore(":"), credentials.substringAfter(":", ""),
            exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        )
    }
    //endregion

    //region Accounts and encryption
    private fun authenticate(r: Request): Account {
        val account = store.account(r.username)
        if (account == null || account.password != r.password) throw Fail(401, "Wrong username or password")
        if (!account.activated) throw Fail(403, "Account not activated")
        return account
    }

    /** An authenticated user who has sent an AES key at login. */
    private fun session(r: Request): Account =
        authenticate(r).also { if (it.aesKey == null) throw Fail(401, "Not logged in") }

    private fun rsaKeyReply(username: String): Reply {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(3072) }.generateKeyPair()
        synchronized(lock) { rsaKeys[username] = pair }
        val pem = "-----BEGIN PUBLIC KEY-----\n" +
                Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(pair.public.encoded) +
                "\n-----END PUBLIC KEY-----\n"
        return Reply(200, JSONObject().put("RsaPublicKey", pem).toString())
    }

    /** Decrypts {"Data": base64 RSA} with the key last handed out to this username; the key is used once. */
    private fun readRsa(r: Request): JSONObject {
        val pair = rsaKeys.remove(r.username) ?: throw Fail(400, "No RSA key handed out to this user")
        val data = Base64.getMimeDecoder().decode(JSONObject(r.body).getString("Data"))
        val text = try {
            Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, pair.private) }.doFinal(data)
        } catch (e: GeneralSecurityException) {
            throw Fail(400, "RSA data unreadable")
        }
        return JSONObject(String(text, Charsets.UTF_8))
    }

    private fun aesCipher(mode: Int, account: Account): Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        .apply { init(mode, SecretKeySpec(account.aesKey, "AES"), IvParameterSpec(account.iv)) }

    /** Decrypts {"Data": base64 AES} with the user's login key; an empty body reads as {}. */
    private fun readAes(r: Request, account: Account): JSONObject {
        val data = Base64.getMimeDecoder().decode(JSONObject(r.body).getString("Data"))
        val text = try {
            String(aesCipher(Cipher.DECRYPT_MODE, account).doFinal(data), Charsets.UTF_8)
        } catch (e: GeneralSecurityException) {
            throw Fail(400, "AES data unreadable")
        }
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun aesReply(account: Account, text: String): Reply {
        val data = aesCipher(Cipher.ENCRYPT_MODE, account).doFinal(text.toByteArray(Charsets.UTF_8))
        return Reply(200, JSONObject().put("Data", Base64.getEncoder().encodeToString(data)).toString())
    }

    private fun login(r: Request): Reply {
        val body = readRsa(r)
        val account = authenticate(r)
        val aesKey = Base64.getMimeDecoder().decode(body.getString("AesKey"))
        val iv = Base64.getMimeDecoder().decode(body.getString("Iv"))
        if (aesKey.size !in setOf(16, 24, 32) || iv.size != 16) throw Fail(400, "Bad AES key or IV")
        account.aesKey = aesKey
        account.iv = iv
        account.pushToken = body.optString("Token", "")
        val answer = JSONObject().put("User", account.privateJson())
            .put("TopPicks", JSONArray(topPicks().map { it.json() }))
            .put("CardsBuyers", JSONArray(cardsOf(account).map { it.json() }))
        store.seller(account.sellerId)?.let { answer.put("SellerId", sellerJson(it)) }
        return aesReply(account, answer.toString())
    }

    private fun logout(r: Request): Reply {
        val account = authenticate(r)
        account.aesKey = null
        account.iv = null
        account.pushToken = null
        return Reply(200)
    }

    private fun preRegister(r: Request): Reply {
        synchronized(lock) {
            if (r.username.isBlank() || r.password.isEmpty()) throw Fail(400, "Username and password needed")
            if (store.account(r.username) != null) throw Fail(422, "\"Username\"")
        }
        val reply = rsaKeyReply(r.username)
        synchronized(lock) { pendingAccounts[r.username] = r.password }
        return reply
    }

    private fun register(r: Request): Reply {
        val body = readRsa(r)
        if (pendingAccounts[r.username] != r.password) throw Fail(401, "No pending registration")
        val email = body.getString("Email").trim()
        if (store.account(r.username) != null) throw Fail(422, "\"Username\"")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Fail(400, "Invalid email")
        if (store.accounts.any { it.email.equals(email, ignoreCase = true) }) throw Fail(422, "\"Email\"")
        pendingAccounts.remove(r.username)
        // no mail service here, so the account is active at once
        store.addAccount(
            JSONObject().put("Username", r.username).put("Password", r.password).put("Email", email).put("Activated", true)
        )
        return Reply(200)
    }

    private fun validateEmail(r: Request): Reply {
        val email = readRsa(r).getString("Email").trim()
        val account = store.account(r.username)
        if (account == null || !account.email.equals(email, ignoreCase = true)) throw Fail(404, "Username and email don't match")
        resetsArmed.add(account.username)
        return Reply(200)
    }

    private fun resetPassword(r: Request): Reply {
        val account = store.account(r.username)
        if (account == null || !resetsArmed.contains(account.username)) throw Fail(403, "No verified reset for this user")
        if (r.password.isEmpty()) throw Fail(400, "Empty password")
        resetsArmed.remove(account.username)
        account.password = r.password
        account.aesKey = null
        account.iv = null
        return Reply(200)
    }

    private fun updateIcon(r: Request): Reply {
        val account = session(r)
        val icon = readAes(r, account).optString("Icon", "")
        if (icon.isEmpty()) throw Fail(400, "No icon")
        account.icon = normalizeBase64(icon)
        return Reply(200)
    }
    //endregion

    //region Items
    /** Available items, newest first. */
    private fun topPicks(): List<Item> = store.items.filter { it.quantity > 0 }
        .sortedWith(compareByDescending<Item> { it.publishDate }.thenByDescending { it.id }).take(TOP_PICKS)

    /** By Query (title or description) and/or UserId; without UserId only available items. */
    private fun items(r: Request): Reply {
        val query = r.query["Query"]?.trim()
        val userId = r.query["UserId"]?.let { it.toLongOrNull() ?: throw Fail(400, "Bad UserId") }
        val found = store.items.filter { item ->
            (if (userId != null) item.userId == userId else item.quantity > 0) &&
                    (query.isNullOrEmpty() || item.title.contains(query, true) || item.description.contains(query, true))
        }.sortedByDescending { it.publishDate }
        return Reply(200, JSONArray(found.map { it.json() }).toString())
    }

    /** The images of the items whose ids are given (the client passes item ids). */
    private fun images(r: Request): Reply {
        val ids = (r.query["Ids"] ?: throw Fail(400, "No Ids")).split(",").filter { it.isNotBlank() }
            .map { it.trim().toLongOrNull() ?: throw Fail(400, "Bad Ids") }
        val images = ids.mapNotNull { store.item(it) }.flatMap { it.images }
        return Reply(200, JSONArray(images.map { it.json() }).toString())
    }

    private fun checkItemFields(body: JSONObject, minQuantity: Int) {
        if (body.getString("Title").isBlank()) throw Fail(400, "Empty title")
        if (body.getDouble("Price") <= 0.0) throw Fail(400, "Price must be positive")
        if (body.getInt("Quantity") < minQuantity) throw Fail(400, "Quantity too small")
        if (body.optJSONArray("Images").objects().size !in 1..MAX_IMAGES) throw Fail(400, "1 to $MAX_IMAGES images")
    }

    private fun sourceOf(image: JSONObject): String? =
        image.optString("Source", "").takeIf { it.isNotBlank() && it != "null" }?.let(::normalizeBase64)

    private fun uploadItem(r: Request): Reply {
        val account = session(r)
        val body = readAes(r, account)
        val seller = store.seller(account.sellerId)
        if (seller == null || !seller.onboardingCompleted) throw Fail(403, "Not an onboarded seller")
        checkItemFields(body, 1)
        val images = body.getJSONArray("Images").objects()
            .map { JSONObject().put("Source", sourceOf(it) ?: throw Fail(400, "Image without source")) }
        val item = store.addItem(
            JSONObject().put("Title", body.getString("Title").trim()).put("Description", body.optString("Description", ""))
                .put("Price", body.getDouble("Price")).put("Quantity", body.getInt("Quantity"))
                .put("UserId", account.id).put("Images", JSONArray(images))
        )
        return aesReply(account, item.json().toString())
    }

    /** Images sent with a known Id are kept (their Source replaced when sent), new ones added, others dropped. */
    private fun updateItem(r: Request): Reply {
        val account = session(r)
        val body = readAes(r, account)
        val item = store.item(body.getLong("Id")) ?: throw Fail(404, "No such item")
        if (item.userId != account.id) throw Fail(403, "Not your item")
        checkItemFields(body, 0)
        var nextImageId = store.nextImageId()
        val images = body.getJSONArray("Images").objects().map { json ->
            val source = sourceOf(json)
            val old = item.images.firstOrNull { it.id == json.optLong("Id", 0L) }
            when {
                old != null -> old.also { if (source != null) it.source = source }
                source != null -> Image(nextImageId++, item.id, source)
                else -> throw Fail(400, "Image without source")
            }
        }
        item.title = body.getString("Title").trim()
        item.description = body.optString("Description", "")
        item.price = body.getDouble("Price")
        item.quantity = body.getInt("Quantity")
        item.images.clear()
        item.images.addAll(images)
        return aesReply(account, item.json().toString())
    }
    //endregion

    //region Conversations
    private fun conversationJson(c: Conversation): JSONObject = JSONObject().put("Id", c.id)
        .put("UserFrom", store.account(c.userFrom)!!.publicJson()).put("UserTo", store.account(c.userTo)!!.publicJson())
        .put("Item", store.item(c.itemId)!!.json()).put("Messages", JSONArray(c.messages.map { it.json() }))
        .put("LastUpdated", webDate(c.lastUpdated))

    private fun addMessage(c: Conversation, sender: Long, text: String, offerType: Int, value: Double): Message =
        Message(store.nextMessageId(), c.id, sender, text, offerType, value).also {
            c.messages.add(it)
            c.lastUpdated = Date()
        }

    private fun addMessage(c: Conversation, sender: Long, json: JSONObject): Message {
        val offerType = json.getInt("OfferType")
        val value = json.optDouble("Value", 0.0)
        if (offerType !in OFFER..BUY) throw Fail(400, "Unknown OfferType")
        if (offerType == OFFER && value <= 0.0) throw Fail(400, "An offer needs a positive value")
        return addMessage(c, sender, json.optString("Message", ""), offerType, value)
    }

    private fun ownConversation(account: Account, id: Long): Conversation {
        val c = store.conversation(id) ?: throw Fail(404, "No such conversation")
        if (account.id != c.userFrom && account.id != c.userTo) throw Fail(403, "Not your conversation")
        return c
    }

    /** A first message ({"UserFrom", "UserTo", "Item", "Messages"}) opens a conversation; a message json replies. */
    private fun sendMessage(r: Request): Reply {
        val account = session(r)
        val body = readAes(r, account)
        if (!body.has("Messages")) {
            val c = ownConversation(account, body.getLong("ConversationId"))
            return aesReply(account, addMessage(c, account.id, body).json().toString())
        }
        val item = store.item(body.getLong("Item")) ?: throw Fail(404, "No such item")
        if (body.getLong("UserFrom") != account.id) throw Fail(403, "UserFrom is not the sender")
        if (body.getLong("UserTo") != item.userId) throw Fail(400, "UserTo is not the item's owner")
        if (item.userId == account.id) throw Fail(403, "Own item")
        val messages = body.getJSONArray("Messages").objects()
        if (messages.isEmpty()) throw Fail(400, "No message")
        val c = store.conversations.firstOrNull { it.itemId == item.id && it.userFrom == account.id }
            ?: Conversation(store.nextConversationId(), account.id, item.userId, item.id).also { store.conversations.add(it) }
        messages.forEach { addMessage(c, account.id, it) }
        return aesReply(account, conversationJson(c).toString())
    }

    private fun conversation(r: Request): Reply {
        val account = session(r)
        val id = r.query["ConversationId"]?.toLongOrNull() ?: throw Fail(400, "Bad ConversationId")
        return aesReply(account, conversationJson(ownConversation(account, id)).toString())
    }

    /** The user's conversations updated since LastUpdated (all when absent). */
    private fun conversations(r: Request): Reply {
        val account = session(r)
        val since = readAes(r, account).optString("LastUpdated", "").takeIf { it.isNotEmpty() }?.let(::parseWebDate)
        val list = store.conversations
            .filter { (it.userFrom == account.id || it.userTo == account.id) && (since == null || !it.lastUpdated.before(since)) }
            .sortedBy { it.lastUpdated }
        return aesReply(account, JSONArray(list.map { conversationJson(it) }).toString())
    }
    //endregion

    //region Payments
    private fun newId(prefix: String): String =
        prefix + (1..14).map { ID_CHARS[random.nextInt(ID_CHARS.length)] }.joinToString("")

    private fun cardsOf(account: Account): List<Card> = store.customer(account.customerId)?.cards ?: emptyList()

    private fun sellerJson(seller: Seller): JSONObject =
        seller.json().put("onboarding_url", "${baseUrl}onboarding/${seller.accountId}")

    private fun funds(r: Request): Reply {
        val account = session(r)
        val seller = store.seller(account.sellerId) ?: throw Fail(404, "No seller account")
        return aesReply(account, seller.fundsJson().toString())
    }

    private fun setDefaultBuyer(r: Request): Reply {
        val account = session(r)
        val id = readAes(r, account).getString("payment_method_id")
        if (cardsOf(account).none { it.paymentMethodId == id }) throw Fail(404, "No such card")
        account.defaultPaymentMethodId = id
        return Reply(200)
    }

    /** Answers the customer id as a JSON string. */
    private fun createCustomer(r: Request): Reply {
        val account = session(r)
        val body = readAes(r, account)
        val customer = store.customer(account.customerId) ?: run {
            val name = body.getString("Name").trim()
            if (name.isEmpty()) throw Fail(400, "Empty name")
            Customer(newId("cus_"), name, body.optString("Email", account.email), mutableListOf()).also {
                store.customers.add(it)
                account.customerId = it.id
            }
        }
        return aesReply(account, JSONObject.quote(customer.id))
    }

    /** Attaches a payment method made by the payment SDK stand-in; its id carries brand, last4 and expiry. */
    private fun connectPayment(r: Request): Reply {
        val account = session(r)
        val body = readAes(r, account)
        val customer = store.customer(body.getString("CustomerId")) ?: throw Fail(404, "No such customer")
        if (customer.id != account.customerId) throw Fail(403, "Not your customer")
        val id = body.getString("payment_method_id")
        val card = customer.cards.firstOrNull { it.paymentMethodId == id } ?: run {
            if (store.customers.any { other -> other.cards.any { it.paymentMethodId == id } }) throw Fail(409, "Payment method attached elsewhere")
            (Card.fromPaymentMethodId(id) ?: throw Fail(400, "Unknown payment method")).also { customer.cards.add(it) }
        }
        return aesReply(account, card.json().toString())
    }

    private fun createSeller(r: Request): Reply {
        val account = session(r)
        readAes(r, account)
        val seller = store.seller(account.sellerId) ?: Seller(
            newId("acct_"), account.email, store.newSeller.getString("country"),
            store.newSeller.getString("default_currency"), false, 0.0, 0.0, 0.0,
            store.newSeller.optJSONArray("missing_required") ?: JSONArray(),
            store.newSeller.optJSONArray("missing_optional") ?: JSONArray()
        ).also {
            store.sellers.add(it)
            account.sellerId = it.accountId
            account.isSeller = true
            store.items.filter { item -> item.userId == account.id }.forEach { item -> item.sellerId = it.accountId }
        }
        return aesReply(account, sellerJson(seller).toString())
    }

    private fun cents(value: Double) = Math.round(value * 100) / 100.0

    /**
     * Charges the buyer's card for the item; only a paid charge records the purchase (transaction,
     * quantity, seller's pending funds, and the message in the conversation it came from).
     */
    private fun buyItem(r: Request): Reply {
        val buyer = session(r)
        val body = readAes(r, buyer)
        val item = store.item(body.getLong("Item")) ?: throw Fail(404, "No such item")
        if (item.userId == buyer.id) throw Fail(403, "Own item")
        if (body.getLong("UserTo") != item.userId) throw Fail(400, "UserTo is not the item's owner")
        if (item.quantity < 1) throw Fail(409, "Sold out")
        val seller = store.seller(item.sellerId)
        if (seller == null || !seller.onboardingCompleted || body.getString("SellerId") != seller.accountId)
            throw Fail(409, "The seller can't receive payments")
        val customer = store.customer(body.getString("CustomerId"))
        if (customer == null || customer.id != buyer.customerId) throw Fail(403, "Not your customer")
        val card = customer.cards.firstOrNull { it.paymentMethodId == body.getString("PaymentMethodId") }
            ?: throw Fail(404, "No such card")
        val conversationId = body.optLong("ConversationId", 0L)
        val c = if (conversationId == 0L) null else ownConversation(buyer, conversationId)
        if (c != null && c.itemId != item.id) throw Fail(400, "Conversation is about another item")
        // the price is the item's, or the last offer the other side made in the conversation
        val offered = c?.messages?.lastOrNull()?.takeIf { it.sender != buyer.id }?.value
        val offerType = body.getInt("OfferType")
        if (c != null && offerType != ACCEPT && offerType != BUY) throw Fail(400, "OfferType must be ACCEPT or BUY")
        val price = body.getDouble("Price")
        if (price != item.price && price != offered) throw Fail(409, "Price doesn't match")
        if (!card.isValid()) throw Fail(402, "Card expired")
        if (!chargesPaid) throw Fail(402, "Charge declined")

        val stripeFee = cents(price * store.fees.optDouble("stripe_percent", 0.0) / 100 + store.fees.optDouble("stripe_fixed", 0.0))
        val fee = cents(price * store.fees.optDouble("platform_percent", 0.0) / 100)
        item.quantity -= 1
        seller.pending = cents(seller.pending + price - stripeFee - fee)
        val transaction = JSONObject().put("Id", store.nextTransactionId())
            .put("UserFrom", buyer.publicJson()).put("UserTo", store.account(item.userId)!!.publicJson())
            .put("Item", item.json()).put("StripePaymentIntentId", newId("pi_")).put("CustomerId", customer.id)
            .put("PaymentMethodId", card.paymentMethodId).put("SellerId", seller.accountId).put("Price", price)
            .put("StripeFee", stripeFee).put("Fee", fee).put("Date", webDate(Date()))
        store.transactions.add(transaction)
        c?.let { addMessage(it, buyer.id, "", offerType, price) }
        return aesReply(buyer, transaction.toString())
    }
    //endregion

    //region Pages
    private fun html(title: String, paragraphs: List<String>): Reply {
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val body = paragraphs.joinToString("\n") { "<p>${esc(it)}</p>" }
        return Reply(
            200, "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>${esc(title)}</title></head>" +
                    "<body><h1>${esc(title)}</h1>\n$body\n</body></html>\n", "text/html; charset=utf-8"
        )
    }

    private fun termsPage(): Reply = html("Terms and conditions", store.terms.split("\n").filter { it.isNotBlank() })

    private fun onboardingPage(r: Request): Reply {
        val seller = store.seller(r.path.removePrefix("/onboarding/")) ?: throw Fail(404, "No such seller account")
        val missing = seller.missingRequired.objects().map { it.getString("field") }
        return html(
            "Seller account ${seller.accountId}",
            listOf(
                if (seller.onboardingCompleted) "Onboarding is complete." else "Onboarding is not complete.",
                if (missing.isEmpty()) "Nothing is missing." else "Missing: ${missing.joinToString(", ")}."
            )
        )
    }
    //endregion

    companion object {
        private const val TOP_PICKS = 20
        private const val MAX_IMAGES = 10
        // ids of the client's OfferType
        private const val OFFER = 1
        private const val ACCEPT = 3
        private const val BUY = 6
        private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

        /** Starts the server alone: `[port] [data file]` (defaults 8980, Config.baseUrl's port, and stubs/backend/data.json). */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 8980
            val file = File(args.getOrNull(1) ?: "stubs/backend/data.json")
            val server = BackendServer(file, port)
            server.start()
            println("Backend stand-in at ${server.baseUrl} with data from ${file.path}")
            val stopped = CountDownLatch(1)
            Runtime.getRuntime().addShutdownHook(Thread { server.stop(); stopped.countDown() })
            stopped.await()
        }
    }
}
