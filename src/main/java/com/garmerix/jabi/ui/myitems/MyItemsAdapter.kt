package com.garmerix.jabi.ui.myitems

import androidx.fragment.app.FragmentActivity

import com.garmerix.core.adapters.StandardItemAdapter
import com.garmerix.core.data.StandardItem
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.viewmodels.JabiViewModel

/**
 * Wraps a copy of the given list, so later changes to the caller's list do not reach this adapter.
 */
class MyItemsAdapter(
    list: ArrayList<JabiItem>,
    activity: FragmentActivity,
    val viewModel: JabiViewModel,
    action: (item: JabiItem) -> Unit
) :
    StandardItemAdapter(ArrayList(list), activity, {
        /**
         * Items are assumed to be JabiItem; any other StandardItem here throws ClassCastException.
         */
        action(it as JabiItem)
    }
    ) {

    override fun bind(holder: StandardItemViewHolder, item: StandardItem) {
        super.bind(holder, item)
        if (item is JabiItem) {
            if (item.images.isNotEmpty()) {
                setImage(holder, item)
            } else {
                // Images not loaded yet: fetch them from the database if available
                val images = viewModel.database?.getImages(arrayListOf(item.id))
                if (images != null) {
                    // Caches the fetched images on the item so later binds skip the database.
                    item.images = images;
                    setImage(holder, item)
                }
            }
        }
    }

    fun setImage(holder: StandardItemViewHolder, item: JabiItem) {
        val bitmap = item.images.firstOrNull()?.source
        // The image view is left unchanged when no bitmap exists: super.bind has already set the
        // item's icon or the missing-image placeholder.
        if (bitmap != null) {
            holder.imageView.setImageBitmap(bitmap)
        }
    }
}
