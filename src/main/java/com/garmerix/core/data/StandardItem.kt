package com.garmerix.core.data

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

import java.util.Date

open class StandardItem(
        name: String,
        val description: String,
        var price: Double,
        val date: Date,
        icon: Bitmap?,
        id: Long
) : NameIcon(name, icon, id) {
    /**
     * Reads the NameIcon fields (id, name, icon) first, as writeToParcel writes them. The date is
     * read as an epoch-millisecond long. A null name or description becomes an empty string.
     */
    constructor(parcel: Parcel) : this(
            id = parcel.readLong(),
            name = parcel.readString() ?: "",
            icon = parcel.readTypedObject(Bitmap.CREATOR),
            description = parcel.readString() ?: "",
            price = parcel.readDouble(),
            date = Date(parcel.readLong())
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(description)
        parcel.writeDouble(price)
        // Written as milliseconds so the parcel constructor can rebuild it with Date(long).
        parcel.writeLong(date.time)
    }

    companion object CREATOR : Parcelable.Creator<StandardItem> {
        override fun createFromParcel(parcel: Parcel): StandardItem = StandardItem(parcel)
        override fun newArray(size: Int) = arrayOfNulls<StandardItem>(size)
    }
}
