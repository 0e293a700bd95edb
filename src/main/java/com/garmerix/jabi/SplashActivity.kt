/*
 * Prepares app-wide state during the splash screen and then opens MainActivity. The base class
 * calls these overrides to set the base URL, client and database, to log in and to load data.
 * Login and top-picks requests report through callbacks, so runBlocking waits on a deferred that
 * both the success and the failure callbacks complete; this lets startup continue even when a
 * request fails. Results go into companion fields that outlive the activity, and initData
 * dereferences database with !!, so initDatabase must run first.
 */
package com.garmerix.jabi

import android.annotation.SuppressLint
import android.content.Intent
import com.garmerix.core.SplashActivityBase
import com.garmerix.core.data.WebImage
import com.garmerix.core.enums.InitResponse
import com.garmerix.core.enums.StorageKey
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.core.storage.LocalStorage
import com.garmerix.core.utils.DateUtil
import com.garmerix.jabi.config.Config
import com.garmerix.jabi.data.CardBuyer
import com.garmerix.jabi.data.Conversation
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.data.SellerAccount
import com.garmerix.jabi.data.Transaction
import com.garmerix.jabi.net.JabiClient
import com.garmerix.jabi.net.JabiParser
import com.garmerix.jabi.storage.JabiDatabase
import com.garmerix.jabi.storage.JabiLocalStorage
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

@SuppressLint("CustomSplashScreen")
class SplashActivity : SplashActivityBase("0.9.0_test", 4) {

  companion object {
    /**
     * Null until initDatabase assigns it, and only this class can set it.
     */
    var database: JabiDatabase? = null
      private set
    var topPicks = ArrayList<JabiItem>()
    var initSellerAccount: SellerAccount? = null
    var initBuyerCards = ArrayList<CardBuyer>()
    var defaultBuyerCard: CardBuyer? = null
    var initConversations = ArrayList<Conversation>()
      private set
    var initTransactions = ArrayList<Transaction>()
      private set
  }

  override fun initBaseUrl() {
    LocalStorage.set(this, StorageKey.BASE_URL, Config.baseUrl)
  }

  override fun initClient() {
    client = JabiClient(this)
  }

  override fun initAds() {}

  override fun initDatabase() {
    database = JabiDatabase(this, null)
  }

  override fun login(username: String, password: String) {
    runBlocking {
      val client = client as JabiClient
      val token = JabiLocalStorage.getLocalToken(this@SplashActivity) ?: ""
      client.login(username, password, token, { response ->
        if (GarmeRixParser.isValid(response)) {
          val data = JabiParser.getLoginData(response, this@SplashActivity)
          loggedInUser = data.user
          topPicks = data.topPicks
          initSellerAccount = data.sellerAccount
          initBuyerCards = data.buyerCards
          // Picks the first card whose payment method matches the user's default, or null when
          // none matches.
          defaultBuyerCard = initBuyerCards.firstOrNull { it.paymentMethodId == loggedInUser?.defaultPaymentMethodId }
        }
        // Completes even for an invalid response, so the await below always returns once a
        // callback fires.
        loginResult.complete(true)
      }, {
        loginResult.complete(true)
      })
      loginResult.await()
    }
  }

  override fun initData() {
    super.initData()
    if (initResponse != InitResponse.OK) return

    // Load top picks
    if (topPicks.isEmpty()) {
      // Runs only when login left topPicks empty.
      runBlocking {
        val client = client as JabiClient

        client.getTopPicks({ response ->
          if (GarmeRixParser.isValid(response)) topPicks = JabiParser.getJabiItems(response)
          topPicksResult.complete(true)
        }, { topPicksResult.complete(true) })

        topPicksResult.await()
      }
    }

      increaseProgress()

    // Check images
    database!!.deleteImages(DateUtil.getPastDate(7))
    // Cached images older than seven days have just been deleted, so only recent images for the
    // current top picks are loaded.
    val images = database!!.getImages(ArrayList(topPicks.map { it.id }))
    setImagesToItems(images, topPicks)
      increaseProgress()

    // Get conversations and transactions
    if (loggedInUser != null) initConversations = database!!.getConversations()
      increaseProgress()
    // Without a logged-in user, conversations and transactions keep their previous lists.
    if (loggedInUser != null) initTransactions = database!!.getTransactions()
    increaseProgress()
  }

  /**
   * Single-use, because once it completes, any later await returns at once.
   */
  private val topPicksResult: CompletableDeferred<Boolean> = CompletableDeferred()

  override fun openHomePage(intent: Intent) {
    val activityIntent = Intent(this, MainActivity::class.java)
    // Forwards the conversation id only when one is present, so the 0L default is never passed on.
    if (intent.hasExtra("SelectedConversationId")) {
      val conversationId = intent.getLongExtra("SelectedConversationId", 0L)
      activityIntent.putExtra("SelectedConversationId", conversationId)
    }
    startActivity(activityIntent)
  }

  /**
   * Fills empty image slots in place from the cache. For example, an item with image 1 whose
   * source is null takes cached image 1 of that item if the cached copy has a source, while slots
   * that already have a source are kept.
   */
  fun setImagesToItems(images: ArrayList<WebImage>, items: ArrayList<JabiItem>) {
    for (image in images) {
      val currentItem = items.firstOrNull { it.id == image.itemId } ?: continue
      val index = currentItem.images.indexOfFirst { it.id == image.id }
      if (index < 0) continue
      val currentImage = currentItem.images[index]
      if (currentImage.source == null && image.source != null) currentItem.images[index] = image
    }
  }
}
