/*
 * Adapter for a strip of WebImage previews. A tap on an image opens ImagesDialog over a copy of
 * the list, starting at that position. Remove buttons are shown only after showRemoveAction(true)
 * and pass the tapped image to removeAction. The adapter never edits the list itself, so the
 * caller must change it and notify.
 */
package com.garmerix.core.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.garmerix.core.R
import com.garmerix.core.controls.dialogs.ImagesDialog
import com.garmerix.core.data.WebImage

class ImageSlideAdapter(private val images: List<WebImage>, private val activity: FragmentActivity, private val removeAction: (WebImage) -> Unit) :
    RecyclerView.Adapter<ImageSlideAdapter.ViewHolder>() {
    private var showRemove = false

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.imageView)
        val removeButton: ImageButton = view.findViewById(R.id.removeButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.control_image_preview, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = images.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val image = images[position]
        // Both branches set an image because holders are recycled and would otherwise keep the
        // previous bitmap. A null source shows missing_image.
        if (image.source != null) holder.imageView.setImageBitmap(image.source)
        else holder.imageView.setImageResource(R.drawable.missing_image)
        if (showRemove) {
            holder.removeButton.visibility = View.VISIBLE
            // When hidden, the button keeps any old listener, but it is GONE and cannot be tapped.
            holder.removeButton.setOnClickListener {
                removeAction(image)
            }
        } else holder.removeButton.visibility = View.GONE
        holder.imageView.setOnClickListener {
            //Open dialog to browse images
            ImagesDialog(ArrayList(images), position).showDialog(activity)
        }
    }

    fun showRemoveAction(show: Boolean) {
        showRemove = show
        // Rebinds every row so all remove buttons switch visibility together.
        notifyDataSetChanged()
    }
}
