/*
 * Shows a full-screen viewer with a transparent background for a list of WebImage items, starting
 * at currentIndex. The previous and next arrows change the index and redraw through
 * showCurrentImage. An image without a source shows the missing_image drawable.
 */
package com.garmerix.core.controls.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import com.garmerix.core.R
import com.garmerix.core.data.WebImage

/**
 * images must not be empty and currentIndex must be within 0..lastIndex, because showCurrentImage
 * indexes the list directly.
 */
class ImagesDialog(
    private val images: ArrayList<WebImage>,
    private var currentIndex: Int
): BaseDialog(R.layout.dialog_images) {

    private lateinit var imageView: ImageView
    private lateinit var previousView: ImageView
    private lateinit var nextView: ImageView

    init {
        // The images and the index are in no bundle, so the dialog is kept across a
        // configuration change such as a rotation instead of being re-created without them.
        @Suppress("DEPRECATION")
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        imageView = root.findViewById(R.id.image_src)
        previousView = root.findViewById(R.id.previous)
        nextView = root.findViewById(R.id.next)

        showCurrentImage()

        // Navigation wraps around at both ends of the list
        previousView.setOnClickListener {
            // With three images, previous from index 0 goes to 2, and next from index 2 goes to 0.
            --currentIndex
            if (currentIndex < 0) currentIndex = images.lastIndex
            showCurrentImage()
        }
        nextView.setOnClickListener {
            ++currentIndex
            if (currentIndex > images.lastIndex) currentIndex = 0
            showCurrentImage()
        }

        return getAlert()
    }

    override fun onStart() {
        super.onStart()
        // This runs in onStart, when the dialog window exists, so the window can be stretched to
        // the screen and its default background cleared.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    override val title: String
        get() = ""

    fun showCurrentImage() {
        val image = images[currentIndex]
        image.source?.let {
            imageView.setImageBitmap(image.source)
        } ?: run {
            imageView.setImageResource(R.drawable.missing_image)
        }
    }

}
