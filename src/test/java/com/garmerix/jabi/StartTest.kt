/*
 * These tests check app start. Launching shows the home FilterFragment with six top picks in its
 * grid, and re-creating SplashActivity in the middle of start-up must still open MainActivity
 * exactly once, counted from the application's started intents before and after a wait longer than
 * a start-up.
 */
package com.garmerix.jabi

import androidx.recyclerview.widget.RecyclerView
import com.garmerix.jabi.ui.filter.FilterFragment
import jabi.stub.JabiRun
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startOpensHomeWithTopPicks() = JabiRun().use { run ->
        val activity = run.launch()
        val home = run.waitScreen<FilterFragment>(activity)
        val grid = home.requireView().findViewById<RecyclerView>(R.id.topPicks)
        assertEquals(6, grid.adapter!!.itemCount)
    }

    @Test
    fun splashRecreatedDuringStartOpensHomeOnce() = JabiRun().use { run ->
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        splash.recreate()
        // Drains the application's queue of started intents and counts those aimed at
        // MainActivity; each call sees only the intents started since the previous call.
        val opened = {
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .count { it.component?.className == MainActivity::class.java.name }
        }
        var count = run.waitFor { opened().takeIf { it > 0 } }
        Thread.sleep(2000) // longer than a whole start-up
        run.idle()
        // Any MainActivity started during the wait adds to the count, which would make it exceed
        // 1.
        count += opened()
        splash.pause().stop().destroy()
        assertEquals(1, count)
    }
}
