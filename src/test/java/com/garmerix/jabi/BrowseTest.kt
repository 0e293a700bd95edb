/*
 * Robolectric tests that drive the main activity through the side menu, searching, result lists,
 * item details and the image dialog, against the stub server held by a JabiRun. The extension
 * helpers at the top start the app with a stored login, wait for list rows or slide pages to be
 * bound, and read which bitmap an ImageView shows. The tests chain these helpers and poll with
 * waitFor until a screen, row or dialog appears, then assert on what the views show. Each test
 * opens its own JabiRun inside use, which closes it when the block ends.
 */
package com.garmerix.jabi

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garmerix.core.adapters.StandardItemAdapter.StandardItemViewHolder
import com.garmerix.core.controls.ButtonPrimaryView
import com.garmerix.core.controls.GarmeRixImageSlideView
import com.garmerix.core.controls.ListView
import com.garmerix.core.controls.dialogs.ImagesDialog
import com.garmerix.core.data.WebImage
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.ui.details.DetailsFragment
import com.garmerix.jabi.ui.filter.FilterFragment
import com.garmerix.jabi.ui.results.ResultsFragment
import com.google.android.material.navigation.NavigationView
import jabi.stub.Image
import jabi.stub.JabiRun
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app logged in as [user] (password <user>123), or logged out for "". */
fun JabiRun.startAs(user: String): MainActivity {
    // The credentials are stored before launch, so the activity starts already logged in, or
    // logged out when the user is empty.
    storeLogin(user, if (user.isEmpty()) "" else user + "123")
    // Returns only after the filter screen is shown, so callers can read it at once.
    return launch().also { waitScreen<FilterFragment>(it) }
}

/** Row [i] of a loaded item list, scrolled into view. */
fun JabiRun.itemRow(list: ListView, i: Int) = waitFor {
    // Yields null while the list is hidden or the row has no holder yet, so waitFor keeps trying.
    // The scroll runs on every try because RecyclerView only binds positions near the screen.
    list.listView.takeIf { it.visibility == View.VISIBLE }?.let { it.scrollToPosition(i); it.findViewHolderForAdapterPosition(i) as StandardItemViewHolder? }
}

/**
 * The count is read once the adapter exists, and each row is then fetched in turn, so entry i is
 * adapter position i.
 */
fun JabiRun.itemRows(list: ListView) = (0 until waitFor { list.listView.adapter }.itemCount).map { itemRow(list, it) }

/**
 * Waits until the slide's RecyclerView has bound page i, then returns that page's view.
 */
fun JabiRun.slideImage(slide: GarmeRixImageSlideView, i: Int): View = waitFor { slide.containerView.findViewHolderForAdapterPosition(i) }.itemView

/**
 * The id names a ButtonPrimaryView wrapper, and the clickable TextView is its buttonView.
 */
fun Fragment.controlButton(id: Int): TextView = requireView().findViewById<ButtonPrimaryView>(id).buttonView

val MainActivity.drawer get() = findViewById<NavigationView>(R.id.sidemenu)

/**
 * Null when there is no drawable or it is not a BitmapDrawable.
 */
val ImageView.shownBitmap get() = (drawable as? BitmapDrawable)?.bitmap

/** Shows a picture, not the missing-image placeholder. */
val ImageView.showsPicture get() = shownBitmap.let { it != null && it !== (context.getDrawable(R.drawable.missing_image) as BitmapDrawable).bitmap }

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * With submit, the SearchView submits the query itself. Without it, the query only fills the
     * field, and the screen's button is checked to be enabled before it is clicked. Either way the
     * ResultsFragment's list is returned, and the !! fails the test if it has none.
     */
    private fun JabiRun.search(activity: MainActivity, query: String, submit: Boolean): ListView {
        val home = waitScreen<FilterFragment>(activity)
        home.requireView().findViewById<SearchView>(R.id.search).setQuery(query, submit)
        if (!submit) home.controlButton(R.id.button).run { assertEquals(true, isEnabled); performClick() }
        return waitScreen<ResultsFragment>(activity).listView!!
    }

    @Test
    fun sideMenuFollowsTheUserAndOpensScreens() {
        // Expected menu ids in menu order. The logged-in entries come before the filter entry,
        // which is always last.
        val common = listOf(R.id.fragment_filter)
        val logged = listOf(R.id.fragment_account, R.id.fragment_chats_overview)
        // The logged-out user sees only the filter entry, a logged-in user adds account and chats,
        // and the third user also gets the my-items entry.
        for ((user, entries) in listOf("" to common, "ana" to logged + common, "marko" to logged + R.id.fragment_my_items + common)) JabiRun().use { run ->
            val activity = run.startAs(user)
            val menu = activity.drawer.menu
            // The ids are compared as an ordered list, so a missing, extra or reordered entry
            // fails.
            assertEquals(entries, (0 until menu.size()).map { menu.getItem(it).itemId })
            val header = activity.drawer.getHeaderView(0).findViewById<TextView>(R.id.sidemenuHeaderTitle)
            // A hidden header gives null, which is what the logged-out case expects.
            assertEquals(if (user.isEmpty()) null else "Hello $user", header.text.takeIf { header.visibility == View.VISIBLE }?.toString())
            // Only the fullest menu is clicked through. Each pick must reach the destination with
            // that id and create its view before the next pick.
            if (user == "marko") for (id in entries) {
                menu.performIdentifierAction(id, 0)
                run.waitFor { activity.screen.view?.takeIf { activity.navigationController!!.currentDestination!!.id == id } }
            }
        }
    }

    @Test
    fun searchShowsResultsAndDetailsWithImages() = JabiRun().use { run ->
        val activity = run.startAs("")
        // Before any query, the search button starts disabled.
        assertEquals(false, activity.screen.controlButton(R.id.button).isEnabled)
        val rows = run.itemRows(run.search(activity, "with", false))
        assertEquals(listOf("Purple backpack", "Orange teapot", "Green desk lamp", "Red city bicycle"), rows.map { it.headerView.text.toString() })
        // distinct() collapsing to [true] means every row shows a picture and none shows the
        // placeholder.
        assertEquals(listOf(true), rows.map { it.imageView.showsPicture }.distinct())
        rows[0].itemView.performClick()
        val details = run.waitScreen<DetailsFragment>(activity)
        val view = details.requireView()
        assertEquals(listOf("Purple backpack", "30 l hiking backpack with a rain cover and a laptop pocket.", "40.00 €"),
            listOf(R.id.detailsName, R.id.detailsDescription, R.id.detailsPrice).map { view.findViewById<TextView>(it).text.toString() })
        // Logged out, both the buy and the send-offer buttons are gone.
        assertEquals(listOf(View.GONE), listOf(R.id.detailsPurchase, R.id.detailsMessage).map { view.findViewById<View>(it).visibility }.distinct())
        // The image sources are read first so the dialog's bitmaps can be compared with them.
        val images = details.imagesView!!.getImages().map { it.source }
        run.slideImage(details.imagesView!!, 1).findViewById<View>(R.id.imageView).performClick()
        val dialog = run.waitFor { activity.supportFragmentManager.fragments.filterIsInstance<ImagesDialog>().firstOrNull { it.dialog?.isShowing == true } }.root
        // Each press clicks the view with that id and then reads the bitmap the dialog shows.
        val press = { id: Int -> dialog.findViewById<View>(id).performClick(); dialog.findViewById<ImageView>(R.id.image_src).shownBitmap }
        assertEquals(listOf(images[1], images[0], images[1]), listOf(R.id.image_src, R.id.next, R.id.previous).map(press))
        // The item and its images come back from a parcel, as saved state holds them.
        val item = parcelled(details.requireArguments(), "SelectedJabiItem", JabiItem::class.java)
        // Only sizes are compared, because bitmaps read back from a parcel are new objects.
        assertEquals(images.map { it!!.width to it.height }, item.images.map { it.source!!.width to it.source!!.height })
        // A rotation keeps the dialog on the image it showed.
        val rotated = run.recreate(activity)
        val kept = run.waitFor { rotated.supportFragmentManager.fragments.filterIsInstance<ImagesDialog>().firstOrNull { it.dialog?.isShowing == true } }
        assertEquals(images[1], kept.root.findViewById<ImageView>(R.id.image_src).shownBitmap)
    }

    @Test
    fun resultsImagesFromCacheAndEmptyResultAndLoggedInDetails() = JabiRun().use { run ->
        val cached = run.server.addItem(JSONObject("{Title: 'Grey kettle', Price: 9, UserId: 1, PublishDate: '2025-06-02 10:00:00'}"))
        val lid = run.server.addItem(JSONObject("{Title: 'Grey kettle lid', Price: 2, UserId: 1, PublishDate: '2025-06-01 10:00:00'}"))
        val activity = run.startAs("ana")
        // Neither kettle has images on the server; the image cache holds one for the first.
        SplashActivity.database!!.addImages(arrayListOf(WebImage(99, cached, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))))
        val kettles = run.search(activity, "kettle", true)
        // The first row shows the cached bitmap and the second the placeholder.
        assertEquals(listOf(true, false), run.itemRows(kettles).map { it.imageView.showsPicture })
        // With room for one row, the lid's row asks the server for its new image and is bound to
        // the kettle before the answer comes: the answer leaves the kettle's picture there.
        val rows = kettles.listView.apply { itemAnimator = null; setItemViewCacheSize(0); layoutParams.height = findViewHolderForAdapterPosition(0)!!.itemView.height; requestLayout() }
        run.waitFor { rows.takeIf { it.childCount == 1 && !it.isLayoutRequested } }
        // Inside inspect, the lid gains a server image. The same holder is then moved from the
        // lid's row to the kettle's row.
        val row = run.server.inspect { s ->
            s.item(lid)!!.images.add(Image(s.nextImageId(), lid, s.item(1)!!.images[0].source))
            rows.scrollToPosition(1)
            // Waits until position 1 is the only child, so the single holder now shows the lid.
            val row = run.waitFor { rows.findViewHolderForAdapterPosition(1)?.takeIf { rows.childCount == 1 && rows.getChildAt(0) === it.itemView } }
            rows.adapter!!.notifyItemChanged(1) // bound again: the lid asks for its images
            // Waits for that bind to finish, leaving the lid's image request outstanding.
            run.waitFor { rows.takeIf { !it.hasPendingAdapterUpdates() && !it.isLayoutRequested } }
            // With the pool cleared and everything rebound, assertSame checks that the holder that
            // asked for the lid's image now shows the kettle.
            rows.recycledViewPool.clear()
            rows.scrollToPosition(0)
            rows.adapter!!.notifyDataSetChanged()
            assertSame(row, run.waitFor { rows.findViewHolderForAdapterPosition(0) })
            row as StandardItemViewHolder
        }
        val kettle = row.imageView.shownBitmap
        Thread.sleep(500) // the lid's answer
        run.idle()
        // The kettle's bitmap must survive the lid's answer, which is delivered by the sleep and
        // idle.
        assertSame(kettle, row.imageView.shownBitmap)
        activity.onBackPressedDispatcher.onBackPressed()
        val list = run.search(activity, "zebra", true)
        // A query with no matches shows the empty text instead of rows.
        run.waitFor { list.textView.takeIf { it.visibility == View.VISIBLE && it.text == "No items found." } }
        activity.onBackPressedDispatcher.onBackPressed()
        // single() fails unless exactly one item matches.
        run.itemRows(run.search(activity, "lamp", true)).single().itemView.performClick()
        val details = run.waitScreen<DetailsFragment>(activity)
        // Logged in, both buttons show. A hidden button maps to null, whose toString gives "null",
        // so the assertion fails.
        assertEquals(listOf("Buy", "Send offer"), listOf(R.id.detailsPurchase, R.id.detailsMessage).map { id ->
            details.controlButton(id).takeIf { details.requireView().findViewById<View>(id).visibility == View.VISIBLE }?.text.toString() })
    }
}
