/*
 * Fills an image slide view for a JabiItem by trying three sources in turn: images already on the
 * item, then the view model's local database, then a server request. Each later source passes what
 * it finds to mergeNewImages and reuses setAllImages, which shows images only once every image on
 * the item has a source. Server results are displayed on the UI thread, and the downloaded images
 * are then stored in the database when one exists.
 */
package com.garmerix.jabi.controls

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.FragmentActivity
import com.garmerix.core.controls.GarmeRixImageSlideView
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.viewmodels.JabiViewModel

class JabiImageSlideView(
    context: Context,
    attrs: AttributeSet
) : GarmeRixImageSlideView(context, attrs) {

    /**
     * Only sets whether the adapter offers a remove action and does not load any images.
     */
    fun init(itemsCanBeRemoved: Boolean) {
        adapter.showRemoveAction(itemsCanBeRemoved)
    }

    fun init(
        jabiItem: JabiItem,
        viewModel: JabiViewModel,
        itemsCanBeRemoved: Boolean = false
    ) {
        init(itemsCanBeRemoved)

        // Each stage returns true once images are shown, so the later sources are skipped.
        if (setAllImages(jabiItem)) {
            return
        }

        if (setAllImagesFromDatabase(jabiItem, viewModel)) {
            return
        }

        setAllImagesFromServer(jabiItem, viewModel)
    }

    /**
     * An empty list counts as not loaded, so an item with no images goes on to the database and
     * server stages.
     */
    fun imagesLoaded(jabiItem: JabiItem): Boolean =
        jabiItem.images.isNotEmpty() && jabiItem.images.all { it.source != null }

    fun setAllImages(jabiItem: JabiItem): Boolean =
        jabiItem.run {
            if (imagesLoaded(this)) {
                addImages(images)
                showError(false)
                true
            } else false
        }

    fun setAllImagesFromDatabase(
        jabiItem: JabiItem,
        viewModel: JabiViewModel
    ): Boolean =
        viewModel.database?.run {
            // If images are still missing a source after this merge, setAllImages returns false
            // and init goes on to the server.
            val images = getImages(arrayListOf(jabiItem.id))
            jabiItem.mergeNewImages(images)

            setAllImages(jabiItem)
        } ?: false

    fun setAllImagesFromServer(jabiItem: JabiItem, viewModel: JabiViewModel) {
        showLoading(true)
        // A valid response is merged and shown on the UI thread, and only then saved to the
        // database; an invalid response or the failure callback shows the error state instead.
        viewModel.client.getImages(arrayListOf(jabiItem.id), { response ->
            if (GarmeRixParser.isValid(response)) {
                val downloadedImages = GarmeRixParser.getImages(response)
                jabiItem.mergeNewImages(downloadedImages)

                (context as FragmentActivity).runOnUiThread {
                    setAllImages(jabiItem)
                    viewModel.database?.run {
                        addImages(downloadedImages)
                    }
                }
            } else showError(true)

            showLoading(false)
        }, {
            showError(true)
            showLoading(false)
        })
    }
}
