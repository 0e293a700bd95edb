/*
 * Shows one web image and tries its sources in order. It first uses a bitmap the WebImage already
 * holds, then the subclass's database lookup, then the subclass's server fetch. A null image shows
 * the missing-image drawable instead. The loading indicator and the missing-image setter post to
 * the UI thread.
 */
package com.garmerix.core.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import com.garmerix.core.R
import com.garmerix.core.data.WebImage

abstract class GarmeRixImageView(context: Context, attrs: AttributeSet)
    : RelativeLayout(context, attrs)  {

    lateinit var root: View
    lateinit var imageView: ImageView
    lateinit var loadingView: View

    init {
        root = inflate(context, R.layout.control_image, this)
        imageView = root.findViewById(R.id.imageSrc)
        loadingView = root.findViewById(R.id.imageLoading)
    }

    fun init(image: WebImage?) {
        if (image != null) {
            // Each step returns as soon as a source succeeds. The server is asked only when both
            // the held bitmap and the database lookup return false.
            if (setImage(image)) {
                return
            }

            if (setImageFromDatabase(image)) {
                return
            }

            setImageFromServer(image)
        }
        else {
            setMissingImage()
        }
    }

    abstract fun setImageFromDatabase(image: WebImage): Boolean
    abstract fun setImageFromServer(image: WebImage)

    fun setMissingImage() {
        (context as FragmentActivity).runOnUiThread {
            this.imageView.setImageResource(R.drawable.missing_image)
        }
    }

    fun showLoading(show: Boolean) {
        (context as FragmentActivity).runOnUiThread {
            loadingView.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Unlike setMissingImage and showLoading, this changes the view on the calling thread, so it
     * must be called on the UI thread.
     */
    fun setImage(image: WebImage): Boolean {
        val bitmap = image.source

        if (bitmap != null) {
            this.imageView.setImageBitmap(bitmap)

            return true
        }

        return false
    }
}
