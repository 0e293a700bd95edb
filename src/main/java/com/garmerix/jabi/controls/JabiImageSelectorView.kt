package com.garmerix.jabi.controls

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

import com.garmerix.core.controls.ButtonSecondaryView
import com.garmerix.core.data.WebImage
import com.garmerix.jabi.R
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.viewmodels.JabiViewModel

/**
 * Image input of the item form: removable images, added from the gallery or the camera through
 * the fragment's launchers. The fragment keeps the count at 10 at most.
 */
class JabiImageSelectorView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * Inflating with a parent attaches the layout and returns the parent, so root is this view
     * itself.
     */
    val root: View = inflate(context, R.layout.control_image_selector, this)
    private val imagesView: JabiImageSlideView = root.findViewById(R.id.imageSelectorImages)
    private val galleryButtonView: ButtonSecondaryView = root.findViewById(R.id.imageSelectorGallery)
    private val cameraButtonView: ButtonSecondaryView = root.findViewById(R.id.imageSelectorCamera)
    private val errorView: TextView = root.findViewById(R.id.imageSelectorError)

    /**
     * Where the camera writes the last picture taken; null until the camera is opened.
     */
    var cameraUri: Uri? = null
        private set

    /**
     * A copy of the images shown.
     */
    val images: ArrayList<WebImage>
        get() = imagesView.getImages()

    fun init(galleryLauncher: ActivityResultLauncher<PickVisualMediaRequest>, cameraLauncher: ActivityResultLauncher<Uri>) {
        imagesView.init(true)

        galleryButtonView.init(context.getString(R.string.control_image_selector_gallery)) {
            galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        // Each press overwrites cameraUri, so only the latest picture's uri is kept.
        cameraButtonView.init(context.getString(R.string.control_image_selector_camera)) {
            // A new media store entry for each picture, readable back through its uri.
            cameraUri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
            cameraUri?.let { cameraLauncher.launch(it) }
        }
    }

    /**
     * Also shows the item's images, from the item, the database or the server.
     */
    fun init(
        galleryLauncher: ActivityResultLauncher<PickVisualMediaRequest>,
        cameraLauncher: ActivityResultLauncher<Uri>,
        jabiItem: JabiItem,
        viewModel: JabiViewModel
    ) {
        // The launchers are wired first, and then the images view is set up again with the item.
        init(galleryLauncher, cameraLauncher)
        imagesView.init(jabiItem, viewModel, true)
    }

    fun addImage(image: WebImage) {
        imagesView.addImage(image)
        // Adding an image hides the error that validateInput may have shown.
        errorView.visibility = View.GONE
    }

    fun addImages(images: ArrayList<WebImage>) {
        imagesView.addImages(images)
        errorView.visibility = View.GONE
    }

    /**
     * Valid with at least one image.
     */
    fun validateInput(): Boolean {
        // images copies the list on each read, so read it once here.
        val valid = images.isNotEmpty()
        errorView.visibility = if (valid) View.GONE else View.VISIBLE
        return valid
    }
}
