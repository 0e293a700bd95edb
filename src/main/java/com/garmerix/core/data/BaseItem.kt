/*
 * Parcels an id and a name: writeToParcel writes the id then the name, and the Parcel constructor
 * reads them back in that order, turning a null name into an empty string.
 */
package com.garmerix.core.data

import android.os.Parcel
import android.os.Parcelable

class BaseItem (id: Long, name: String) : Base(name, id) {
    constructor(parcel: Parcel) : this(
            id = parcel.readLong(),
            name = parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<BaseItem> {
        override fun createFromParcel(parcel: Parcel): BaseItem = BaseItem(parcel)
        override fun newArray(size: Int) = arrayOfNulls<BaseItem>(size)
    }
}
