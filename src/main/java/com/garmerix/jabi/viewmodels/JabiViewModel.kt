package com.garmerix.jabi.viewmodels

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.garmerix.core.SplashActivityBase
import com.garmerix.core.viewmodels.BaseViewModel
import com.garmerix.jabi.SplashActivity
import com.garmerix.jabi.data.CardBuyer
import com.garmerix.jabi.data.CardSeller
import com.garmerix.jabi.data.Conversation
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.data.SellerAccount
import com.garmerix.jabi.net.JabiClient

/**
 * Shared by every screen of the activity. Starts from what the splash screen loaded; the setters
 * must be called on the main thread.
 */
class JabiViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Read once, at view model creation; a client that is not a JabiClient throws
     * ClassCastException.
     */
    override val client: JabiClient = SplashActivityBase.client as JabiClient

    /**
     * May be null; the clearing in logOut is then skipped.
     */
    val database = SplashActivity.database

    /**
     * Set when items changed or a new search starts, so item lists load again from the server.
     */
    var refreshItems = false

    /**
     * The initial values are copied from the splash screen at creation; later changes there do not
     * reach this view model.
     */
    private val _topPicks = MutableLiveData<ArrayList<JabiItem>>().apply { value = SplashActivity.topPicks }
    val topPicks: LiveData<ArrayList<JabiItem>> = _topPicks

    private val _sellerAccount = MutableLiveData<SellerAccount?>().apply { value = SplashActivity.initSellerAccount }
    val sellerAccount: LiveData<SellerAccount?> = _sellerAccount

    private val _buyerCards = MutableLiveData<ArrayList<CardBuyer>>().apply { value = SplashActivity.initBuyerCards }
    val buyerCards: LiveData<ArrayList<CardBuyer>> = _buyerCards

    private val _selectedBuyerCard = MutableLiveData<CardBuyer?>().apply { value = SplashActivity.defaultBuyerCard }
    val selectedBuyerCard: LiveData<CardBuyer?> = _selectedBuyerCard

    /**
     * This has no initial value, so it holds null until it is set.
     */
    private val _selectedSellerCard = MutableLiveData<CardSeller?>()
    val selectedSellerCard: LiveData<CardSeller?> = _selectedSellerCard

    private val _conversations = MutableLiveData<ArrayList<Conversation>>().apply { value = SplashActivity.initConversations }
    val conversations: LiveData<ArrayList<Conversation>> = _conversations

    fun setTopPicks(items: ArrayList<JabiItem>) {
        _topPicks.value = items
    }

    fun setSellerAccount(account: SellerAccount?) {
        _sellerAccount.value = account
    }

    fun setBuyerCards(cards: ArrayList<CardBuyer>) {
        _buyerCards.value = cards
    }

    fun addBuyerCard(card: CardBuyer) {
        // The held list is changed in place, then set again so that observers are notified.
        val cards = _buyerCards.value ?: arrayListOf()
        cards.add(card)
        _buyerCards.value = cards
    }

    fun setSelectedBuyerCard(card: CardBuyer?) {
        _selectedBuyerCard.value = card
    }

    fun setSelectedSellerCard(card: CardSeller?) {
        _selectedSellerCard.value = card
    }

    /**
     * A conversation replaces the held one with its id, or is added. Returns the merged list.
     */
    fun updateConversations(newConversations: ArrayList<Conversation>): ArrayList<Conversation> {
        // For example, held [A id 1, B id 2] and new [B' id 2, C id 3] give [A, B', C].
        val conversations = _conversations.value ?: arrayListOf()
        for (conversation in newConversations) {
            val index = conversations.indexOfFirst { it.id == conversation.id }
            if (index < 0) conversations.add(conversation)
            else conversations[index] = conversation
        }
        _conversations.value = conversations
        return conversations
    }

    /**
     * Also drops the user's seller account, cards and conversations, and the cached conversations
     * and transactions.
     */
    override fun logOut() {
        // The base log out runs first, then this user's state is cleared.
        super.logOut()
        _sellerAccount.value = null
        _buyerCards.value = arrayListOf()
        _selectedBuyerCard.value = null
        _selectedSellerCard.value = null
        _conversations.value = arrayListOf()
        database?.clearConversations(context)
        database?.clearTransactions(context)
    }
}
