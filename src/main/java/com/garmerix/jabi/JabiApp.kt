/*
 * Tracks whether any activity of the app is visible. It counts start and stop callbacks through
 * lifecycle callbacks registered when the application is created.
 */
package com.garmerix.jabi

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts started activities, so the app is in the foreground while at least one is started.
 */
class JabiApp : Application() {

    companion object {
        @Volatile
        private var startedActivities = 0

        /**
         * With 0 started activities, for example after the last one stopped, the app counts as
         * being in the background.
         */
        fun isAppInForeground(): Boolean = startedActivities > 0
    }

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { startedActivities++ }
            // Each stop undoes one start, so the count returns to 0 once every started activity
            // has stopped.
            override fun onActivityStopped(activity: Activity) { startedActivities-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
