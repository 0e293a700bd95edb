/*
 * Turns each incoming Firebase push into a conversation notification through JabiParser and
 * NotificationHelper, and saves each new Firebase registration token in JabiLocalStorage.
 */
package com.garmerix.jabi.net

import com.garmerix.jabi.data.Message
import com.garmerix.jabi.notifications.NotificationHelper
import com.garmerix.jabi.storage.JabiLocalStorage
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class JabiMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // The parser returns a pair whose two parts go, in order, to the notification call.
        val data = JabiParser.getNotificationData(remoteMessage)
        NotificationHelper.showConversationNotification(this, data.first, data.second)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        JabiLocalStorage.setLocalToken(this, token)
    }
}
