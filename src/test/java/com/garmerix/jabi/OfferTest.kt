/*
 * Robolectric tests of offers, conversations and purchases, run against the JabiRun stub server
 * with a stored login. The helpers open a top-pick item, list the visible action buttons, flatten
 * row views to text, answer the shown input dialog, and seed or read conversations directly in the
 * server state. Conversation tests compare what the screen shows, as row texts and button labels,
 * with the server's last message, read as sender, offer type and value. Several tests store
 * another login and relaunch to see the other side of the same conversation.
 */
package com.garmerix.jabi

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garmerix.core.controls.ButtonPrimaryView
import com.garmerix.jabi.data.Conversation
import com.garmerix.jabi.ui.chatsoverview.ChatsOverviewFragment
import com.garmerix.jabi.ui.confirmbuy.ConfirmBuyFragment
import com.garmerix.jabi.ui.conversation.ConversationFragment
import com.garmerix.jabi.ui.details.DetailsFragment
import com.garmerix.jabi.ui.filter.FilterFragment
import com.garmerix.jabi.viewmodels.JabiViewModel
import com.google.android.material.navigation.NavigationView
import jabi.stub.JabiRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import jabi.stub.Conversation as ServerConversation
import jabi.stub.Message as ServerMessage

/**
 * Clicks a top pick once its holder is bound. The declared return type lets waitScreen infer
 * DetailsFragment.
 */
private fun JabiRun.openTopPick(activity: MainActivity, position: Int): DetailsFragment {
    val grid = waitScreen<FilterFragment>(activity).requireView().findViewById<RecyclerView>(R.id.topPicks)
    waitFor { grid.findViewHolderForAdapterPosition(position) }.itemView.performClick()
    return waitScreen(activity)
}

fun Fragment.button(id: Int) = requireView().findViewById<ButtonPrimaryView>(id).buttonView

/**
 * Labels of the visible action buttons in this fixed id order, so assertions check both which
 * buttons show and in what order.
 */
private fun Fragment.actions() = listOf(R.id.acceptButton, R.id.buyButton, R.id.offerButton, R.id.withdrawButton, R.id.cancelButton, R.id.rejectButton)
    .filter { requireView().findViewById<View>(it).visibility == View.VISIBLE }.map { button(it).text.toString() }

/**
 * Visible text of a view tree in depth-first order, joined by single spaces. Hidden views and
 * empty texts drop out, so a row with text "A" and a hidden label gives "A".
 */
private fun View.texts(): String = if (visibility != View.VISIBLE) "" else if (this is TextView) text.toString()
else if (this !is ViewGroup) "" else (0 until childCount).map { getChildAt(it).texts() }.filter { it.isNotEmpty() }.joinToString(" ")

/**
 * Waits until the adapter holds exactly count items. It then binds each position into a new holder
 * of view type 0, so rows off screen are read as well, without scrolling.
 */
private fun JabiRun.rows(screen: Fragment, count: Int): List<String> {
    val list = screen.requireView().findViewById<RecyclerView>(com.garmerix.core.R.id.controlList)
    val rows = waitFor { list.adapter?.takeIf { it.itemCount == count } }
    return (0 until count).map { p -> rows.createViewHolder(list, 0).also { rows.bindViewHolder(it, p) }.itemView.texts() }
}

/**
 * The latest dialog, or null unless it is showing.
 */
private val shownDialog get() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

/**
 * Fills the dialog's value field and confirms, then idles so the result is handled before the
 * caller checks it. Returns the dialog so callers can tell it apart from the next one.
 */
private fun JabiRun.enterValue(value: String): AlertDialog = waitFor { shownDialog }.also {
    it.findViewById<EditText>(R.id.dialogValue)!!.setText(value)
    it.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}

/**
 * Creates a conversation on the server, from user from to the item's owner, with one opening
 * message carrying value, and returns the new conversation's id.
 */
fun JabiRun.seedOffer(from: Long, itemId: Long, value: Double): Long = server.inspect { s ->
    val c = ServerConversation(s.nextConversationId(), from, s.item(itemId)!!.userId, itemId).also { s.conversations.add(it) }
    c.messages.add(ServerMessage(s.nextMessageId(), c.id, from, "", 1, value))
    c.id
}

/**
 * Launching the splash activity with this extra opens the given conversation directly.
 */
fun conversationIntent(id: Long) = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java).putExtra("SelectedConversationId", id)

private fun MainActivity.openConversations() = findViewById<NavigationView>(R.id.sidemenu).menu.performIdentifierAction(R.id.fragment_chats_overview, 0)

/**
 * Sender, offer type and value of the conversation's last message on the server.
 */
private fun JabiRun.lastMessage(id: Long) = server.inspect { s -> s.conversation(id)!!.messages.last().let { listOf(it.sender, it.offerType, it.value) } }

@RunWith(RobolectricTestRunner::class)
class OfferTest {
    @Test
    fun sendOfferFromDetailsOpensConversation() = JabiRun().use { run ->
        storeLogin("ana", "ana123")
        val activity = run.launch()
        val details = run.openTopPick(activity, 0)
        assertEquals("Send offer", details.button(R.id.detailsMessage).text)
        details.button(R.id.detailsMessage).performClick()
        // An empty value is refused: a second dialog appears with its error visible.
        val bad = run.enterValue("")
        val retry = run.waitFor { shownDialog?.takeIf { it !== bad } }
        assertEquals(View.VISIBLE, retry.findViewById<View>(R.id.dialogError)!!.visibility)
        run.enterValue("30")
        run.waitScreen<ConversationFragment>(activity)
        assertEquals(listOf(2L, 1, 30.0), run.lastMessage(1))

        // Going back, the button now reads Messages and opens the existing conversation. The
        // server still holds a single conversation, for item 6.
        activity.onSupportNavigateUp()
        val again = run.waitScreen<DetailsFragment>(activity)
        assertEquals("Messages", again.button(R.id.detailsMessage).text)
        again.button(R.id.detailsMessage).performClick()
        run.waitScreen<ConversationFragment>(activity)
        assertEquals(listOf(6L), run.server.inspect { s -> s.conversations.map { it.itemId } })
    }

    @Test
    fun offerOnOwnItemShowsError() = JabiRun().use { run ->
        storeLogin("marko", "marko123")
        val activity = run.launch()
        run.openTopPick(activity, 1).button(R.id.detailsMessage).performClick()
        run.enterValue("10")
        run.waitToast("The message could not be sent.")
        assertTrue(activity.screen is DetailsFragment)
        assertEquals(0, run.server.inspect { it.conversations.size })
    }

    @Test
    fun conversationsListMergesCachedAndOpensConversation() = JabiRun().use { run ->
        val first = run.seedOffer(2, 6, 30.0)
        run.seedOffer(2, 5, 10.0)
        storeLogin("ana", "ana123")
        var activity = run.launch()
        activity.openConversations()
        var list = run.waitScreen<ChatsOverviewFragment>(activity)
        assertEquals(listOf("Purple backpack Offer: 30.00", "Orange teapot Offer: 10.00"), run.rows(list, 2))
        // After the list loads, both conversations are also saved in the local database.
        assertEquals(2, SplashActivity.database!!.getConversations().size)

        // marko answers both, the second with an old date: the next start fetches only the first
        run.server.inspect { s -> s.conversations.forEach { it.messages.add(ServerMessage(s.nextMessageId(), it.id, 1, "", 4, 0.0)); it.lastUpdated = java.util.Date(if (it.id == first) System.currentTimeMillis() else 0) } }
        activity = run.launch()
        activity.openConversations()
        list = run.waitScreen(activity)
        // The first row must show the new reply while the second keeps its cached text, so the
        // list merges fetched rows with cached ones.
        assertEquals("Orange teapot Offer: 10.00", run.waitFor { run.rows(list, 2).takeIf { it[0] == "Purple backpack Offer rejected" } }[1])
        run.waitFor { list.requireView().findViewById<RecyclerView>(com.garmerix.core.R.id.controlList).findViewHolderForAdapterPosition(1) }.itemView.performClick()
        val opened = run.waitScreen<ConversationFragment>(activity)
        // The opened conversation lists its single offer, with the logged-in sender shown as "Me".
        assertEquals(listOf("Me Offer: 10.00"), run.rows(opened, 1))
        // The conversation comes back from a parcel, as saved state holds it.
        val parcelled = parcelled(opened.requireArguments(), "SelectedConversation", Conversation::class.java)
        // The parcel round trip keeps both users and the item.
        assertEquals(listOf("ana", "marko", "Orange teapot"), listOf(parcelled.userFrom.username, parcelled.userTo.username, parcelled.item.name))
    }

    @Test
    fun rejectCounterOfferThenAcceptBuysAtOfferedPrice() = JabiRun().use { run ->
        val id = run.seedOffer(2, 6, 30.0)
        storeLogin("marko", "marko123")
        // The conversation intent leads straight to the seller's view of the conversation.
        var screen: Fragment = run.waitScreen<ConversationFragment>(run.launch(conversationIntent(id)))
        assertEquals(listOf("ana Offer: 30.00"), run.rows(screen, 1))
        assertEquals(listOf("Accept", "Make offer", "Cancel offer", "Reject"), screen.actions())
        // A reject adds a message and leaves only the Make offer action.
        screen.button(R.id.rejectButton).performClick()
        assertEquals(listOf("ana Offer: 30.00", "Me Offer rejected"), run.rows(screen, 2))
        assertEquals(listOf("Make offer"), screen.actions())
        screen.button(R.id.offerButton).performClick()
        // The counter-offer appears as a third row and leaves Withdraw and Cancel offer.
        run.enterValue("35")
        assertEquals("Me Offer: 35.00", run.rows(screen, 3)[2])
        assertEquals(listOf("Withdraw", "Cancel offer"), screen.actions())
        assertEquals(listOf(1L, 1, 35.0), run.lastMessage(id))

        // Storing another login and relaunching shows the buyer's side of the same conversation.
        storeLogin("ana", "ana123")
        val activity = run.launch(conversationIntent(id))
        screen = run.waitScreen<ConversationFragment>(activity)
        assertEquals("marko Offer: 35.00", run.rows(screen, 3)[2])
        // Accepting the counter-offer leads to the purchase screen at the offered price.
        screen.button(R.id.acceptButton).performClick()
        screen = run.waitScreen<ConfirmBuyFragment>(activity)
        assertTrue(screen.requireView().findViewById<TextView>(R.id.itemPrice).text.contains("35.00"))
        // chargesPaid makes the stub accept the charge. In the declined-then-paid test it starts
        // without this and the purchase fails.
        run.server.chargesPaid = true
        screen.button(R.id.buttonConfirm).performClick()
        run.waitFor { shownDialog }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        run.waitScreen<FilterFragment>(activity)
        // A delta of 0.0 requires the price to be exactly 35.
        assertEquals(35.0, run.server.inspect { it.transactions.single().getDouble("Price") }, 0.0)
        assertEquals(listOf(2L, 3, 35.0), run.lastMessage(id))
    }

    @Test
    fun actionsFollowTheLastMessage() = JabiRun().use { run ->
        val id = run.seedOffer(2, 6, 30.0)
        storeLogin("ana", "ana123")
        val activity = run.launch(conversationIntent(id))
        val screen = run.waitScreen<ConversationFragment>(activity)
        // The buyer who sent the offer can withdraw it or cancel it.
        assertEquals(listOf("Withdraw", "Cancel offer"), screen.actions())
        screen.button(R.id.withdrawButton).performClick()
        run.waitFor { screen.actions().takeIf { it == listOf("Make offer", "Cancel offer") } }
        screen.button(R.id.offerButton).performClick()
        // A zero offer is refused with the send-failure toast and adds no message.
        run.enterValue("0")
        run.waitToast("The message could not be sent.")
        screen.button(R.id.cancelButton).performClick()
        run.waitFor { screen.actions().takeIf { it == listOf("Buy", "Make offer") } }
        // The rows record the offer, the withdrawal and the cancellation in that order.
        assertEquals(listOf("Me Offer: 30.00", "Me Offer withdrawn", "Me Offer cancelled"), run.rows(screen, 3))
        assertEquals(listOf(2L, 5, 0.0), run.lastMessage(id))
        screen.button(R.id.buyButton).performClick()
        // Buying from the conversation after the cancel uses the item's list price, not the
        // withdrawn offer.
        assertTrue(run.waitScreen<ConfirmBuyFragment>(activity).requireView().texts().startsWith("Purple backpack 40.00"))

        storeLogin("marko", "marko123")
        val seller = run.waitScreen<ConversationFragment>(run.launch(conversationIntent(id)))
        // After the buyer's cancel, the seller sees only Make offer.
        assertEquals(listOf("Make offer"), seller.actions())
    }

    @Test
    fun confirmBuyFromDetailsDeclinedThenPaid() = JabiRun().use { run ->
        storeLogin("ana", "ana123")
        val activity = run.launch()
        run.openTopPick(activity, 1).button(R.id.detailsPurchase).performClick()
        val screen = run.waitScreen<ConfirmBuyFragment>(activity)
        // The whole screen text in tree order, with the card shown both as selected and in the
        // card list.
        assertEquals("Orange teapot 14.00 € Card ending in 4242 Payment cards Card ending in 4242 Add card Buy", screen.requireView().texts())
        val confirm = screen.button(R.id.buttonConfirm)
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        // Before chargesPaid is set, the charge fails, a dialog reports it and no transaction is
        // recorded.
        val error = run.waitFor { shownDialog }
        assertTrue(error.window!!.decorView.texts().contains("The purchase failed."))
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(0, run.server.inspect { it.transactions.size })

        run.server.chargesPaid = true
        confirm.performClick()
        // The new dialog is told apart from the dismissed error by identity.
        run.waitFor { shownDialog?.takeIf { it !== error } }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After a purchase, the filter screen's shared view model is flagged to refresh its items.
        assertTrue((run.waitScreen<FilterFragment>(activity).sharedViewModel as JabiViewModel).refreshItems)
        // Item id, price and payment method of the single recorded transaction.
        val sold = run.server.inspect { s -> s.transactions.single().let { listOf(it.getJSONObject("Item").getLong("Id"), it.getDouble("Price"), it.getString("PaymentMethodId")) } }
        assertEquals(listOf(5L, 14.0, "pm_visa_4242_1230_Ana1"), sold)
    }

    @Test
    fun confirmBuyWithoutCardIsDisabled() = JabiRun().use { run ->
        storeLogin("ivan", "ivan123")
        val activity = run.launch()
        run.openTopPick(activity, 0).button(R.id.detailsPurchase).performClick()
        val screen = run.waitScreen<ConfirmBuyFragment>(activity)
        // A user with no cards gets a disabled confirm button and a hint in its place.
        assertFalse(screen.button(R.id.buttonConfirm).isEnabled)
        assertTrue(screen.requireView().texts().contains("No card selected. You have no cards yet."))
    }
}
