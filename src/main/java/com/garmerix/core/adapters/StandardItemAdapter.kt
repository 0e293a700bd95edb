/*
 * Shows StandardItem values in rows inflated from R.layout.item_standard, on top of BaseAdapter,
 * which receives the list, the click action and the layout. createViewHolder wraps each row view
 * in StandardItemViewHolder, which looks up its child views once. bind runs the base bind first
 * and then fills the name, description, date, price and image. showLoading switches a row's
 * loading overlay through the activity's UI thread, so callers on other threads can use it.
 */
package com.garmerix.core.adapters

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.garmerix.core.R
import com.garmerix.core.data.StandardItem
import com.garmerix.core.utils.DateUtil
import com.garmerix.core.utils.Utils

abstract class StandardItemAdapter(
    list: ArrayList<*>,
    val context: FragmentActivity,
    action: (StandardItem) -> Unit
) : BaseAdapter<StandardItemAdapter.StandardItemViewHolder, StandardItem>(list, action, R.layout.item_standard) {

    override fun createViewHolder(view: View): StandardItemViewHolder {
        return StandardItemViewHolder(view)
    }

    override fun bind(holder: StandardItemViewHolder, item: StandardItem) {
        super.bind(holder, item)
        holder.headerView.text = item.name
        holder.textView.text = item.description
        holder.dateView.text = DateUtil.getDateText(item.date)
        holder.priceView.text = Utils.getAmountText(item.price, context)

        // Every bind sets an image, using missing_image when the icon is null, so a reused row
        // never keeps the bitmap of the item it showed before.
        if (item.icon != null)
            holder.imageView.setImageBitmap(item.icon)
        else
            holder.imageView.setImageResource(R.drawable.missing_image)
    }

    fun showLoading(holder: StandardItemViewHolder, value: Boolean) {
        context.runOnUiThread {
            // GONE takes the overlay out of the layout entirely, rather than leaving empty space
            // as INVISIBLE would.
            holder.loadingImageView.visibility = if (value) View.VISIBLE else View.GONE
        }
    }

    /**
     * Looks up each child view once per row, so bind only assigns values; the row layout must
     * contain all six ids.
     */
    class StandardItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.itemImage)
        val loadingImageView: RelativeLayout = view.findViewById(R.id.itemLoading)
        val headerView: TextView = view.findViewById(R.id.itemHeader)
        val textView: TextView = view.findViewById(R.id.itemText)
        val dateView: TextView = view.findViewById(R.id.itemDate)
        val priceView: TextView = view.findViewById(R.id.itemPrice)
    }
}
