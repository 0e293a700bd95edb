/*
 * Moves an image tied to an item id through Parcels and JSON. The parcel holds id, itemId, a flag
 * int, and the bitmap only when the flag is 1. The JSON can leave out the image data, but
 * createFromJson always decodes Source.
 */
package com.garmerix.core.data

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

import com.garmerix.core.utils.ImageUtil

import org.json.JSONObject

class WebImage(
        id: Long,
        val itemId: Long,
        val source: Bitmap?
) : Base("", id) {

    constructor(parcel: Parcel) : this(
            id = parcel.readLong(),
            itemId = parcel.readLong(),
            source = if (parcel.readInt() == 1) parcel.readTypedObject(Bitmap.CREATOR) else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The id is written here, not through the base class, to match the constructor's first
        // read; the empty name is not parceled.
        parcel.writeLong(id)
        parcel.writeLong(itemId)
        // The int flag the parcel constructor checks, then the typed bitmap when there is one.
        parcel.writeInt(if (source != null) 1 else 0)
        source?.let { parcel.writeTypedObject(it, flags) }
    }

    fun toJson(includeImages: Boolean) : JSONObject {
        val json = JSONObject()

        json.put("Id", id)
        json.put("ItemId", itemId)

        // When includeImages is false, Source is still present but holds JSON null.
        if (includeImages)
            json.put("Source", ImageUtil.bitmapToString(source))
        else
            json.put("Source", JSONObject.NULL)

        return json
    }

    companion object CREATOR : Parcelable.Creator<WebImage> {
        override fun createFromParcel(parcel: Parcel): WebImage = WebImage(parcel)
        override fun newArray(size: Int) = arrayOfNulls<WebImage>(size)

        /**
         * getLong and getString throw when Id, ItemId or Source is absent.
         */
        fun createFromJson(jsonObject: JSONObject) : WebImage {
            return WebImage(
                    jsonObject.getLong("Id"),
                    jsonObject.getLong("ItemId"),
                    ImageUtil.stringToBitmap(jsonObject.getString("Source"))
            )
        }
    }
}
