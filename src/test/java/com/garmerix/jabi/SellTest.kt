package com.garmerix.jabi

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garmerix.core.controls.inputs.EnterView
import com.garmerix.jabi.ui.edit.EditFragment
import com.garmerix.jabi.ui.myitems.MyItemsFragment
import com.garmerix.jabi.ui.newitem.NewItemFragment
import jabi.stub.JabiRun
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SellTest {
    private fun JabiRun.myItems(user: String): Pair<MainActivity, MyItemsFragment> {
        val activity = startAs(user)
        // Opens My items through the drawer menu as a user would, then waitScreen waits until the
        // fragment has a view.
        activity.drawer.menu.performIdentifierAction(R.id.fragment_my_items, 0)
        return activity to waitScreen(activity)
    }

    private fun NewItemFragment.input(id: Int) = requireView().findViewById<EnterView>(id)

    private fun NewItemFragment.fill(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> input(id).valueView.setText(text) }

    /**
     * Clicks the remove button on the slide at position 0 of the image selector.
     */
    private fun JabiRun.removeFirstImage(form: NewItemFragment) =
        slideImage(form.requireView().findViewById(R.id.imageSelectorImages), 0).findViewById<View>(R.id.removeButton).performClick()

    /** Answers the gallery or camera request the app made with [uris] holding a picture. */
    private fun JabiRun.answer(activity: MainActivity, action: String, vararg uris: Uri) {
        // Waits for the start-for-result Intent with the expected action, so the answer goes to
        // the camera or gallery request just made.
        val request = waitFor { shadowOf(activity).nextStartedActivityForResult?.intent?.takeIf { it.action == action } }
        // A real 8x8 PNG, so the app can decode whatever each picked URI returns.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val clip = ClipData.newRawUri(null, uris[0])
        // The first URI already started the ClipData and later ones are added as items; each URI
        // gets its own stream over the same PNG bytes.
        uris.forEachIndexed { i, uri -> shadowOf(activity.contentResolver).registerInputStream(uri, png.inputStream()); if (i > 0) clip.addItem(ClipData.Item(uri)) }
        // Delivers RESULT_OK with every URI in the clip data; for the camera this is the form's
        // own cameraUri.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // Idles so the app handles the result before the caller checks the form.
        idle()
    }

    private fun JabiRun.publish(form: NewItemFragment, message: String) {
        form.publishButtonView!!.buttonView.performClick()
        // Waits until the latest dialog is showing with exactly this warning text, then presses
        // its positive button; any other text keeps it waiting until the time limit.
        waitFor { (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing && it.findViewById<TextView>(R.id.dialogWarningText)!!.text == message } }
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun myItemsAddButtonOnlyForAnOnboardedSeller() {
        // Two separate runs, so each user starts with a fresh app and backend.
        JabiRun().use { run ->
            val (_, list) = run.myItems("marko")
            assertEquals(View.VISIBLE, list.fabView!!.visibility)
            assertEquals(6, run.itemRows(list.listView!!).size)
        }
        JabiRun().use { run ->
            val (_, list) = run.myItems("ivan")
            assertEquals(View.GONE, list.fabView!!.visibility)
            // A user who may not add items sees no button and the empty-list text.
            run.waitFor { list.listView!!.textView.text.takeIf { it == "You have no items yet." } }
        }
    }

    @Test
    fun newItemIsCheckedThenPublishedWithImages() = JabiRun().use { run ->
        val (activity, list) = run.myItems("marko")
        list.fabView!!.performClick()
        val form = run.waitScreen<NewItemFragment>(activity)
        // Publishing the empty form should flag title, description and images, while the empty
        // price shows no error yet.
        form.publishButtonView!!.buttonView.performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE), listOf(form.input(R.id.newItemTitle).errorView, form.input(R.id.newItemPrice).errorView,
            form.input(R.id.newItemDescription).errorView, form.requireView().findViewById(R.id.imageSelectorError)).map { it.visibility })

        form.controlButton(R.id.imageSelectorCamera).performClick()
        run.answer(activity, MediaStore.ACTION_IMAGE_CAPTURE, form.imagesInputView!!.cameraUri!!)
        form.controlButton(R.id.imageSelectorGallery).performClick()
        // Eleven gallery picks on top of the camera image go past the limit, so a toast reports it
        // and the form keeps 10 images.
        run.answer(activity, MediaStore.ACTION_PICK_IMAGES, *Array(11) { Uri.parse("content://media/picked/$it") })
        run.waitToast("You can add at most 10 images.")
        assertEquals(10, form.imagesInputView!!.images.size)
        // Leaves 9 images, the count checked later on the server and in the database.
        run.removeFirstImage(form)
        assertEquals(9, form.imagesInputView!!.images.size)

        form.fill(R.id.newItemTitle to "Grey kettle", R.id.newItemDescription to "Electric kettle, 1.7 l.", R.id.newItemPrice to "0")
        // A price of 0 gets past the form but the backend refuses non-positive prices, so the
        // generic error dialog appears.
        run.publish(form, "Something went wrong. Please try again.")
        form.fill(R.id.newItemPrice to "12.5", R.id.newItemQuantity to "2")
        run.publish(form, "Your item was published.")
        // The newest server item should have price 12.5, quantity 2 and 9 images, and the local
        // database should hold 9 images for its id.
        assertEquals(listOf("Grey kettle", 12.5, 2, 9, 9), run.server.inspect { s ->
            s.items.last().let { listOf(it.title, it.price, it.quantity, it.images.size, SplashActivity.database!!.getImages(listOf(it.id)).size) } })
        // After publishing, the app returns to My items, whose first row is the new item.
        val myItems = run.waitScreen<MyItemsFragment>(activity)
        assertEquals("Grey kettle", run.itemRow(myItems.listView!!, 0).headerView.text.toString())
    }

    @Test
    fun editPreloadsTheItemAndStoresTheUpdate() = JabiRun().use { run ->
        val (activity, list) = run.myItems("marko")
        // The first row of marko's list is expected to be item 6, the item checked on the server
        // below.
        run.itemRow(list.listView!!, 0).itemView.performClick()
        val form = run.waitScreen<EditFragment>(activity)
        // Values are read back as strings, so the preloaded price shows as "40.0".
        assertEquals(listOf("Purple backpack", "40.0", "1"), listOf(R.id.newItemTitle, R.id.newItemPrice, R.id.newItemQuantity).map { form.input(it).getValue() })
        // Images arrive after the text fields, so this waits until both of the item's images are
        // in the form.
        val images = run.waitFor { form.imagesInputView!!.images.takeIf { it.size == 2 } }
        SplashActivity.database!!.addImages(images) // cached by an earlier view
        // Drops the first image, so the update sends only the second image's id.
        run.removeFirstImage(form)
        form.fill(R.id.newItemTitle to "Purple rucksack", R.id.newItemPrice to "35")
        run.publish(form, "Your item was updated.")
        // The server keeps only the image whose Id was sent again and drops the other.
        assertEquals(listOf("Purple rucksack", 35.0, listOf(images[1].id)), run.server.inspect { s -> s.item(6)!!.let { listOf(it.title, it.price, it.images.map { i -> i.id }) } })
        // The local image cache for item 6 is replaced as well and holds only the kept image.
        assertEquals(listOf(images[1].id), SplashActivity.database!!.getImages(listOf(6L)).map { it.id })
        val myItems = run.waitScreen<MyItemsFragment>(activity)
        assertEquals("Purple rucksack", run.itemRow(myItems.listView!!, 0).headerView.text.toString())
    }
}
