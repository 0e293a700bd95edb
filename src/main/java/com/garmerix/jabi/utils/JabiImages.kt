/*
 * Shows an item's picture in an ImageView, trying the item's own first image, then the first image
 * the database returns for the item's id, then the bundled missing-image drawable.
 */
package com.garmerix.jabi.utils

import android.widget.ImageView
import com.garmerix.core.R
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.storage.JabiDatabase

abstract class JabiImages {
    companion object {
        fun setImage(jabiItem: JabiItem, imageView: ImageView?, database: JabiDatabase?) {

            // A null view ends the call before any database lookup.
            if (imageView == null) {
                return
            }

            val jabiImage = jabiItem.images.firstOrNull()

            if (jabiImage != null) {
                imageView.setImageBitmap(jabiImage.source)
            }
            else if (database != null) {
                // Reached only when the item carries no images and a database was given.
                val jabiDbImage = database.getImages(arrayListOf(jabiItem.id)).firstOrNull()

                if (jabiDbImage != null) {
                    imageView.setImageBitmap(jabiDbImage.source)
                }
                else {
                    imageView.setImageResource(R.drawable.missing_image)
                }
            }
            else {
                // Without a database, an item with no images gets the same placeholder.
                imageView.setImageResource(R.drawable.missing_image)
            }
        }
    }
}
