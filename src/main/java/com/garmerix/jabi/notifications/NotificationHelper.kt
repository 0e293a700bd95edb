/*
 * Shows a system notification for a new conversation message and handles the notification
 * permission. showConversationNotification picks the title and text from the push data. It builds
 * an intent that opens MainActivity when the app is in the foreground and SplashActivity
 * otherwise, then passes it to showNotification, which sets up the channel and posts.
 * permissionNotSet is the shared gate: it decides when to request permission and makes
 * showNotification return without posting while permission is missing.
 */
package com.garmerix.jabi.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.garmerix.jabi.JabiApp
import com.garmerix.jabi.MainActivity
import com.garmerix.jabi.R
import com.garmerix.jabi.SplashActivity
import com.garmerix.jabi.data.Message

object NotificationHelper {
    fun requestNotificationPermissionIfNeeded(context: Context,
        requestPermissionLauncher: ActivityResultLauncher<String>) {
        if (permissionNotSet(context))
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    fun showConversationNotification(context: Context, title: String?, data: Message?) {
        val notificationTitle = title ?: context.getString(R.string.app_name)
        val message = data?.getValueText(context) ?: context.getString(R.string.notification_conversation_message)

        val activityClass = if (JabiApp.isAppInForeground())
            MainActivity::class.java else SplashActivity::class.java

        val intent = Intent(context, activityClass).apply {
            // With no message, the extra falls back to 0L.
            putExtra("SelectedConversationId", data?.conversationId ?: 0L)

            // A foreground launch uses SINGLE_TOP to reuse a MainActivity already on top.
            // Otherwise CLEAR_TASK starts a fresh task at SplashActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or if (JabiApp.isAppInForeground()) {
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            } else {
                Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        }
        // The request code is the hash of the conversation id, which is 0 for a null id. With
        // FLAG_UPDATE_CURRENT, a later notification for the same conversation updates that
        // PendingIntent's extras.
        val pendingIntent = PendingIntent.getActivity(context, data?.conversationId.hashCode(),
            intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        showNotification(context, notificationTitle, message, pendingIntent)
    }

    fun permissionNotSet(context: Context): Boolean {
        // This is false below API 33, where notifications need no runtime grant, so no request is
        // launched and posting is not blocked there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) != PERMISSION_GRANTED
    }

    fun showNotification(context: Context, title: String?, message: String?,
        pendingIntent: PendingIntent?) {
        val channelName = "Jabi"
        val channelId = "JabiChannel"
        val channelDescription = "JabiMessage"
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        // The channel's visible name is channelDescription, and its description text embeds
        // channelName.
        val channel = NotificationChannel(channelId, channelDescription, importance)
        channel.description = "Notification from $channelName app"
        val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)
        notificationManager?.createNotificationChannel(channel)

        var builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)

        if (pendingIntent != null)
            builder = builder.setContentIntent(pendingIntent)

        // The check comes after the builder is set up. Without the grant, the method returns
        // silently and nothing is posted.
        if (permissionNotSet(context)) return

        NotificationManagerCompat.from(context).apply {
            // The id comes from the current time cut down to an Int, so each notification normally
            // gets a new id and stacks instead of replacing the previous one.
            val id = System.currentTimeMillis().toInt()
            notify(id, builder.build())
        }
    }
}
