package com.garmerix.jabi.data

import android.os.Parcel
import android.os.Parcelable
import com.garmerix.core.data.Base

open class CardBase(val cardId: String, val last4: String) : Base("", 0L) {
    /**
     * Reads the two strings in the same order writeToParcel writes them; a missing value becomes
     * an empty string rather than null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()?:"", parcel.readString()?: ""
    ){

    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Write order must match the Parcel constructor: cardId first, then last4.
        dest.writeString(this.cardId)
        dest.writeString(this.last4)
    }

    /**
     * Only CardBase fields are restored, so a subclass parcelled through this creator comes back
     * as a plain CardBase.
     */
    companion object CREATOR : Parcelable.Creator<CardBase> {
        override fun createFromParcel(parcel: Parcel): CardBase {
            return CardBase(parcel)
        }

        override fun newArray(size: Int): Array<CardBase?> {
            return arrayOfNulls(size)
        }
    }


}
