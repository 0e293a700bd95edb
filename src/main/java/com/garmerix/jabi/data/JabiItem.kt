package com.garmerix.jabi.data

import android.os.Parcel
import android.os.Parcelable

import com.garmerix.core.data.StandardItem
import com.garmerix.core.data.WebImage
import com.garmerix.core.utils.BaseFactory
import com.garmerix.core.utils.DateUtil

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

/**
 * An item on sale. The title is the item's name and the publish date its date; the icon is the
 * first image's source at construction.
 */
class JabiItem(
    title: String,
    description: String,
    val quantity: Int,
    price: Double,
    publishDate: Date,
    var images: ArrayList<WebImage>,
    creatorId: Long,
    id: Long,
    val sellerId: String
) : StandardItem(title, description, price, publishDate, images.firstOrNull()?.source, id) {

    /**
     * creatorId is kept as userId, which goes out as "UserId" in JSON and is written to parcels.
     */
    val userId: Long = creatorId

    /**
     * Reads in the order writeToParcel writes.
     */
    constructor(parcel: Parcel) : this(
        id = parcel.readLong(),
        title = parcel.readString() ?: "",
        description = parcel.readString() ?: "",
        quantity = parcel.readInt(),
        price = parcel.readDouble(),
        publishDate = Date(parcel.readLong()),
        images = parcel.createTypedArrayList(WebImage.CREATOR) ?: arrayListOf(),
        creatorId = parcel.readLong(),
        sellerId = parcel.readString() ?: ""
    )

    /**
     * The field order must match the parcel constructor. The icon is not written; it is rebuilt
     * from the first image.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeInt(quantity)
        parcel.writeDouble(price)
        // The date goes as epoch milliseconds, and Date(readLong) restores it.
        parcel.writeLong(date.time)
        parcel.writeTypedList(images)
        parcel.writeLong(userId)
        parcel.writeString(sellerId)
    }

    /**
     * With includeImages false the images go without their sources.
     */
    fun toJson(includeImages: Boolean = true): JSONObject {
        val json = JSONObject()
        // These keys match the ones createFromJson reads.
        json.put("Id", id)
        json.put("Title", name)
        json.put("Description", description)
        json.put("Price", price)
        json.put("Quantity", quantity)
        json.put("PublishDate", DateUtil.getWebDateFromDate(date))
        json.put("UserId", userId)
        json.put("SellerId", sellerId)
        val ja = JSONArray()
        for (image in images) {
            // includeImages is passed to every image.
            ja.put(image.toJson(includeImages))
        }
        json.put("Images", ja)
        return json
    }

    /**
     * Each new image fills the image with its id when that one has no source yet, or is added
     * when the item has no image with its id.
     */
    fun mergeNewImages(newImages: ArrayList<WebImage>) {
        for (image in newImages) {
            // For example, held ids [1 without source, 2 with source] and new [1, 2, 3] give the
            // new 1, the held 2, and 3 appended. The icon stays as it was at construction.
            val index = images.indexOfFirst { it.id == image.id }
            if (index < 0) images.add(image)
            else if (images[index].source == null) images[index] = image
        }
    }

    companion object CREATOR : Parcelable.Creator<JabiItem> {
        override fun createFromParcel(parcel: Parcel): JabiItem = JabiItem(parcel)
        override fun newArray(size: Int) = arrayOfNulls<JabiItem>(size)

        /**
         * Every key is required; a missing one throws JSONException.
         */
        fun createFromJson(jsonObject: JSONObject): JabiItem {
            // Positional order follows the constructor: creatorId comes before id.
            return JabiItem(
                jsonObject.getString("Title"),
                jsonObject.getString("Description"),
                jsonObject.getInt("Quantity"),
                jsonObject.getDouble("Price"),
                DateUtil.getDateFromWeb(jsonObject.getString("PublishDate")),
                BaseFactory.createWebImageList(jsonObject.getJSONArray("Images")),
                jsonObject.getLong("UserId"),
                jsonObject.getLong("Id"),
                jsonObject.getString("SellerId")
            )
        }
    }
}
