package com.garmerix.jabi

import androidx.recyclerview.widget.RecyclerView
import com.garmerix.jabi.ui.filter.FilterFragment
import jabi.stub.JabiRun
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startOpensHomeWithTopPicks() = JabiRun().use { run ->
        val activity = run.launch()
        val home = run.waitScreen<FilterFragment>(activity)
        val grid = home.requireView().findViewById<RecyclerView>(R.id.topPicks)
        assertEquals(6, grid.adapter!!.itemCount)
    }
}
