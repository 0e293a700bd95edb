package com.garmerix.jabi.ui.newitem

import androidx.lifecycle.ViewModel

import com.garmerix.core.data.WebImage
import com.garmerix.jabi.data.JabiItem

/**
 * The new item form's values; an id of 0 marks an item not yet published.
 */
class NewItemViewModel : ViewModel() {
    var id = 0L
    var title = ""
    var description = ""
    var price = 0.0
    /**
     * A new item starts with a quantity of one.
     */
    var quantity = 1
    var images = ArrayList<WebImage>()

    /**
     * Fills the form from an existing item, for editing it.
     */
    fun setJabiItem(item: JabiItem) {
        id = item.id
        title = item.name
        description = item.description
        price = item.price
        quantity = item.quantity
        // This is the item's own list, not a copy, so any change to it shows in the item.
        images = item.images
    }
}
