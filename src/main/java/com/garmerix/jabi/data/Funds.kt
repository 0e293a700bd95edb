/*
 * Holds three money amounts (available, instant available, pending), loaded from snake_case JSON
 * keys and carried across a Parcel.
 */
package com.garmerix.jabi.data

import android.os.Parcel
import android.os.Parcelable

import com.garmerix.core.data.Base

import org.json.JSONObject

class Funds(val available: Double, val instantAvailable: Double, val pending: Double): Base("",0)
{

    constructor(parcel: Parcel) : this(
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble()) {
    }

    /**
     * Writes no base fields, only the three doubles, in the exact order the parcel constructor
     * reads them; swapping two would silently exchange the amounts.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(available)
        parcel.writeDouble(instantAvailable)
        parcel.writeDouble(pending)
    }

    companion object CREATOR : Parcelable.Creator<Funds> {
        override fun createFromParcel(parcel: Parcel): Funds {
            return Funds(parcel)
        }

        override fun newArray(size: Int): Array<Funds?> {
            return arrayOfNulls(size)
        }

        /**
         * getDouble accepts numeric strings as well as numbers.
         */
        fun createFromJson(json: JSONObject): Funds{
            return Funds(
                json.getDouble("available"),
                json.getDouble("instant_available"),
                json.getDouble("pending")
            )
        }
    }
}
