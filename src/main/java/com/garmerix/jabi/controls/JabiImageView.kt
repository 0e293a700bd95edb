package com.garmerix.jabi.controls

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.FragmentActivity
import com.garmerix.core.controls.GarmeRixImageView
import com.garmerix.core.data.WebImage
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.viewmodels.JabiViewModel

open class JabiImageView(
    context: Context,
    attrs: AttributeSet
) : GarmeRixImageView(context, attrs) {
    lateinit var jabiItem: JabiItem
    lateinit var viewModel: JabiViewModel

    /**
     * jabiItem and viewModel are set before super.init, so any override used during it finds them
     * set; reading them before init throws because they are lateinit.
     */
    fun init(item: JabiItem, viewModel: JabiViewModel) {
        jabiItem = item
        this.viewModel = viewModel

        super.init(item.images.firstOrNull())
    }

    /**
     * Loads all images for the image's item rather than only this one. The result is
     * refreshImageFromJabiItem's, or false when there is no database.
     */
    override fun setImageFromDatabase(image: WebImage): Boolean =
        viewModel.database?.run {
            val images = getImages(arrayListOf(image.itemId))
            jabiItem.mergeNewImages(images)

            refreshImageFromJabiItem()
        } ?: false

    override fun setImageFromServer(image: WebImage) {
        showLoading(true)
        // On a valid response the item is refreshed and the downloads are saved; an invalid
        // response or the failure callback shows the missing image.
        viewModel.client.getImages(arrayListOf(image.itemId), { response ->
            if (GarmeRixParser.isValid(response)) {
                val downloadedImages = GarmeRixParser.getImages(response)
                jabiItem.mergeNewImages(downloadedImages)

                (context as FragmentActivity).runOnUiThread {
                    refreshImageFromJabiItem()
                    viewModel.database?.run {
                        addImages(downloadedImages)
                    }
                }
            } else setMissingImage()

            showLoading(false)
        }, {
            setMissingImage()
            showLoading(false)
        })
    }

    /**
     * Shows the item's first image, which may differ from the image that triggered loading, and
     * returns false if the item has no images.
     */
    fun refreshImageFromJabiItem() =
        jabiItem.images.firstOrNull()?.let {
            setImage(it)
        } ?: false
}
