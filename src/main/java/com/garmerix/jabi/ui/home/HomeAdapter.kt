/*
 * Binds list rows for JabiItem entries and finds each row's picture in three steps: the item's own
 * images, then the view model's database, then the network client. setImage reports whether a
 * bitmap was shown, and bind uses that result to decide whether to try the next source. Network
 * results are stored on the item and then saved to the database in an IO coroutine.
 */
package com.garmerix.jabi.ui.home

import androidx.fragment.app.FragmentActivity

import com.garmerix.core.adapters.StandardItemAdapter
import com.garmerix.core.data.StandardItem
import com.garmerix.core.data.WebImage
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.jabi.data.JabiItem
import com.garmerix.jabi.viewmodels.JabiViewModel

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The list is copied before it is passed up, and the click action receives each item cast to
 * JabiItem.
 */
class HomeAdapter(
    list: ArrayList<out StandardItem>,
    activity: FragmentActivity,
    val viewModel: JabiViewModel,
    action: (JabiItem) -> Unit
) : StandardItemAdapter(
    ArrayList(list),
    activity,
    { item -> action(item as JabiItem) }) {

    override fun bind(holder: StandardItemViewHolder, item: StandardItem) {
        super.bind(holder, item)
        if (item !is JabiItem) {
            return
        }
        var showing = setImage(holder, item)
        if (!showing) {
            viewModel.database?.let { database ->
                item.images = database.getImages(arrayListOf(item.id))
                showing = setImage(holder, item)
            }
        }
        if (!showing) {
            showLoading(holder, true)
            // The position is captured now so that the later callback can check whether the
            // recycled holder still shows this item.
            val position = holder.bindingAdapterPosition

            viewModel.client.getImages(arrayListOf(item.id),
                { response ->
                    if (GarmeRixParser.isValid(response)) {
                        val list: ArrayList<WebImage> = GarmeRixParser.getImages(response)
                        item.images = list
                        // The network callback may run off the main thread, so the bitmap is set
                        // on the UI thread, unless the row has been bound to another item since.
                        context.runOnUiThread { if (holder.bindingAdapterPosition == position) setImage(holder, item) }

                        //save on database
                        CoroutineScope(Dispatchers.IO).launch {
                            viewModel.database?.addImages(list)
                        }
                    }
                    // The loading indicator is cleared whether or not the response was valid.
                    showLoading(holder, false)
                },
                { exception ->
                    showLoading(holder, false)
                }
            )
        }
    }

    // Returns true only when the first image has a non-null source bitmap. An empty images list or
    // a null source returns false and leaves the view unchanged.
    fun setImage(holder: StandardItemViewHolder, item: JabiItem): Boolean {
        item.images.firstOrNull()?.let { defaultImage: WebImage ->
            defaultImage.source?.let {
                holder.imageView.setImageBitmap(it)
                return true
            }
        }
        return false
    }
}
