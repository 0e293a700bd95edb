/*
 * Opens the app's main screen, asks for notification permission and routes a launch that carries a
 * conversation id. onCreate stores the id only on a fresh start, and onResume navigates once and
 * then clears it. A positive id opens that conversation; zero or below opens the conversation
 * list. showSidemenu rebuilds the app bar so the drawer can open only when show is true.
 */
package com.garmerix.jabi

import android.os.Bundle

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.ui.AppBarConfiguration

import com.garmerix.core.MainActivityBase
import com.garmerix.jabi.notifications.NotificationHelper

class MainActivity : MainActivityBase() {

    private var pendingNavigationConversationId: Long? = null

    /**
     * The grant result is ignored. The launcher must still be registered here, before the activity
     * starts, to be usable.
     */
    private val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Request notification permission if needed
        NotificationHelper.requestNotificationPermissionIfNeeded(this, requestPermissionLauncher)

        // Read once: an activity re-created with saved state already shows that conversation.
        if (savedInstanceState == null && intent.hasExtra("SelectedConversationId")) {
            val conversationId = intent.getLongExtra("SelectedConversationId", 0)
            pendingNavigationConversationId = conversationId
        }
    }

    override fun onResume() {
        super.onResume()
        pendingNavigationConversationId?.let { conversationId ->
            if (conversationId > 0) {
                //set bundle and navigate to message view
                val bundle = bundleOf(
                    "SelectedConversationId" to conversationId
                )
                navigationController?.navigate(R.id.action_to_Message, bundle)
            } else {
                //navigate to messages view
                navigationController?.navigate(R.id.action_to_Messages)
            }
            // Cleared so that later resumes, such as coming back from another app, don't navigate
            // again.
            pendingNavigationConversationId = null
        }
    }

    override fun showSidemenu(show: Boolean) {
        setAppBarConfiguration(AppBarConfiguration.Builder(
            setOf(
                R.id.fragment_filter
            )
        )
            .setOpenableLayout(if (show) drawerView else null)
            .setFallbackOnNavigateUpListener {
                false
            }
            .build())

        if(drawerView != null){
            // Locked closed when hidden, so a swipe can't open the drawer either.
            drawerView?.setDrawerLockMode(if(!show) DrawerLayout.LOCK_MODE_LOCKED_CLOSED else DrawerLayout.LOCK_MODE_UNLOCKED)
        }
    }
}
