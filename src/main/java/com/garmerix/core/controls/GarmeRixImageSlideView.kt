/*
 * Shows a horizontal, scrollable strip of web images, or a default image when there are none. The
 * view keeps its own mutable image list and passes it to the adapter when the view is built. The
 * add and remove methods change that list and then call refreshDefaultState. That call notifies
 * the adapter and switches between the strip and the default image. The adapter's remove callback
 * leads back into removeImage. The context must be a FragmentActivity, because the constructor and
 * the show methods cast it.
 */
package com.garmerix.core.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garmerix.core.R
import com.garmerix.core.adapters.ImageSlideAdapter
import com.garmerix.core.data.WebImage

abstract class GarmeRixImageSlideView(context: Context, attrs: AttributeSet)
    : LinearLayout(context, attrs) {

    lateinit var root: View
    lateinit var containerView: RecyclerView
    lateinit var defaultView: ImageView
    lateinit var errorView: TextView
    lateinit var loadingView: View
    val adapter: ImageSlideAdapter
    /**
     * It is declared before the init block, so it already holds a list when it is handed to the
     * adapter. Changes should go through methods that call refreshDefaultState afterwards.
     */
    private var images = mutableListOf<WebImage>()

    init {
        root = inflate(context, R.layout.control_image_slide, this)
        containerView = root.findViewById(R.id.container)
        defaultView = root.findViewById(R.id.defaultImage)
        errorView = root.findViewById(R.id.error)
        loadingView = root.findViewById(R.id.imagesLoading)
        adapter = ImageSlideAdapter(images, context as FragmentActivity) {
            removeImage(it)
        }

        containerView.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.HORIZONTAL,
            false)
        containerView.adapter = adapter
    }

    fun addImage(image: WebImage) {
        images.add(image)

        refreshDefaultState()
    }

    fun addImages(images: ArrayList<WebImage>) {
        this.images.addAll(images)

        refreshDefaultState()
    }

    /**
     * Returns a copy, so callers cannot change the view's list behind the adapter's back.
     */
    fun getImages(): ArrayList<WebImage> {
        return ArrayList(this.images)
    }

    fun removeImage(image: WebImage) {
        images.remove(image)

        refreshDefaultState()
    }

    /**
     * The visibility change is posted to the UI thread, so this can be called from background
     * work. The cast fails if the context is not a FragmentActivity.
     */
    fun showError(show: Boolean) {
        (context as FragmentActivity).runOnUiThread {
            errorView.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    fun showLoading(show: Boolean) {
        (context as FragmentActivity).runOnUiThread {
            loadingView.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    fun refreshDefaultState() {
        adapter.notifyDataSetChanged()

        if (images.isNotEmpty()) {
            containerView.visibility = View.VISIBLE
            defaultView.visibility = View.GONE
        }
        else {
            containerView.visibility = View.GONE
            defaultView.visibility = View.VISIBLE
        }
    }
}
