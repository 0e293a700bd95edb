/*
 * These tests cover the push-message path. A RemoteMessage built from data pairs is fed straight
 * into a freshly created JabiMessagingService, and the single notification it posts is checked for
 * its title, its text and the Intent held by its content PendingIntent. That Intent is then
 * launched through JabiRun to see which screen it opens, with storeLogin supplying the credentials
 * SplashActivity logs in with. The last test checks that a token given to onNewToken reaches the
 * backend at the next login, and that MainActivity asks for notification permission.
 */
package com.garmerix.jabi

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garmerix.jabi.net.JabiMessagingService
import com.garmerix.jabi.ui.chatsoverview.ChatsOverviewFragment
import com.garmerix.jabi.ui.conversation.ConversationFragment
import com.google.firebase.messaging.RemoteMessage
import jabi.stub.JabiRun
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    /** The notification the messaging service posts for a push message with [data]. */
    private fun push(vararg data: Pair<String, String>): Notification {
        // Clearing first lets single() below see only this push's notification; it throws if the
        // service posts none or more than one.
        notifications.cancelAll()
        val message = RemoteMessage.Builder("x@fcm").apply { data.forEach { addData(it.first, it.second) } }.build()
        // Calls onMessageReceived directly on a created service instead of going through Firebase
        // delivery.
        Robolectric.buildService(JabiMessagingService::class.java).create().get().onMessageReceived(message)
        return shadowOf(notifications).allNotifications.single()
    }

    /**
     * Waits until the list's message TextView is visible and non-empty, then returns its text; a
     * hidden or empty view keeps waitFor idling, up to its 20-second limit.
     */
    private fun JabiRun.listText(screen: Fragment): String {
        val text = screen.requireView().findViewById<TextView>(com.garmerix.core.R.id.controlListMessage)
        return waitFor { text.text.toString().takeIf { text.visibility == View.VISIBLE && it.isNotEmpty() } }
    }

    /**
     * The Intent saved in the notification's content PendingIntent, which a tap would start.
     */
    private val Notification.opens: Intent get() = shadowOf(contentIntent).savedIntent

    @Test
    fun pushMessageOpensItsConversation() = JabiRun().use { run ->
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val id = run.seedOffer(2, 6, 30.0)
        // OfferType 1 with Value 30 is what yields the "Offer: 30.00" text asserted below; the
        // Message text is empty.
        val json = """{"Id":1,"ConversationId":$id,"Sender":2,"Message":"","OfferType":1,"Value":30}"""
        // Posted before any activity runs, and the assertions expect it to open SplashActivity
        // with the conversation id as an extra.
        val background = push("Title" to "ana", "Message" to json)
        assertEquals("ana", background.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Offer: 30.00", background.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(SplashActivity::class.java.name, background.opens.component!!.className)
        assertEquals(id, background.opens.getLongExtra("SelectedConversationId", 0))

        // The stored credentials let SplashActivity log in when it is launched with the
        // notification's Intent, which should end on the conversation screen.
        storeLogin("marko", "marko123")
        run.waitScreen<ConversationFragment>(run.launch(background.opens))
        // Pushed again while MainActivity shows the conversation, and this time the Intent targets
        // MainActivity directly.
        val foreground = push("Title" to "ana", "Message" to json).opens
        assertEquals(MainActivity::class.java.name, foreground.component!!.className)
        assertEquals(id, foreground.getLongExtra("SelectedConversationId", 0))
    }

    @Test
    fun pushWithoutMessageOpensListAndUnknownConversationShowsNone() = JabiRun().use { run ->
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A push with only a Title falls back to the generic text and carries conversation id 0,
        // so launching it opens the chats overview.
        val notification = push("Title" to "Jabi")
        assertEquals("You have a new message.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(0L, notification.opens.getLongExtra("SelectedConversationId", -1))
        storeLogin("ana", "ana123")
        assertEquals("No conversations yet.", run.listText(run.waitScreen<ChatsOverviewFragment>(run.launch(notification.opens))))
        // Conversation 99 is expected to be unknown, so the conversation screen shows its
        // empty-list text.
        assertEquals("No messages.", run.listText(run.waitScreen<ConversationFragment>(run.launch(conversationIntent(99)))))
    }

    @Test
    fun newTokenIsSentWithNextLoginAndPermissionAsked() = JabiRun().use { run ->
        Robolectric.buildService(JabiMessagingService::class.java).create().get().onNewToken("token-7")
        storeLogin("ana", "ana123")
        val activity = run.launch()
        // Reads the backend record under its lock; the backend's login stores the body's Token
        // field as pushToken.
        assertEquals("token-7", run.server.inspect { it.account("ana")!!.pushToken })
        // Expects the latest permission request from MainActivity to be exactly
        // POST_NOTIFICATIONS, which this test never grants.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
