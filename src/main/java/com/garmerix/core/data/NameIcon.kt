package com.garmerix.core.data

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

open class NameIcon(name: String, val icon: Bitmap?, id: Long) : Base(name, id) {
    /**
     * Fields are read as id, name, icon, the order writeToParcel writes them. A null name becomes
     * an empty string, and the icon may come back null.
     */
    constructor(parcel: Parcel) : this(
            id = parcel.readLong(),
            name = parcel.readString() ?: "",
            icon = parcel.readTypedObject(Bitmap.CREATOR)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        // The name and the icon follow the id that the base class writes.
        parcel.writeString(name)
        parcel.writeTypedObject(icon, flags)
    }

    companion object CREATOR : Parcelable.Creator<NameIcon> {
        override fun createFromParcel(parcel: Parcel): NameIcon = NameIcon(parcel)
        override fun newArray(size: Int) = arrayOfNulls<NameIcon>(size)
    }
}
