package com.garmerix.core.data

import android.os.Parcel
import android.os.Parcelable

/**
 * The Parcelable base of every data class: a name and an id. Only the id goes into a parcel;
 * subclasses read it first and write their own fields after it.
 */
abstract class Base(open val name: String, open val id: Long) : Parcelable {

    /**
     * A subclass that overrides this without calling super must write the id itself, first.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
    }

    override fun describeContents(): Int = 0
}
