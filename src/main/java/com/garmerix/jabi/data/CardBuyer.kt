/*
 * Represents a buyer's saved payment card. It is built either from a JSON object or from a Parcel,
 * and writeToParcel writes the fields back in the same order the parcel constructor reads them.
 */
package com.garmerix.jabi.data

import android.os.Parcel
import android.os.Parcelable

import com.garmerix.jabi.enums.CardType

import org.json.JSONObject

class CardBuyer(val paymentMethodId: String,
                last4:String,
                val type: CardType,
                val isValid: Boolean): CardBase(paymentMethodId, last4)
{

    /**
     * Reads fields in the order writeToParcel writes them, and null strings become empty. The type
     * comes back by ordinal, so reordering CardType breaks cards that were parceled before the
     * change.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()?: "",
        parcel.readString()?: "",
        CardType.values()[parcel.readInt()],
        parcel.readByte() != 0.toByte()) {

    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(paymentMethodId)
        dest.writeString(last4)
        dest.writeInt(type.ordinal)
        dest.writeByte(if (isValid) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<CardBuyer> {
        override fun createFromParcel(parcel: Parcel): CardBuyer {
            return CardBuyer(parcel)
        }

        override fun newArray(size: Int): Array<CardBuyer?> {
            return arrayOfNulls(size)
        }

        fun createFromJson(jsonObject: JSONObject): CardBuyer{
            // Brand matching is exact and case-sensitive: "visa" maps to VISA, but "Visa" falls
            // through to UNKNOWN, as do the listed networks.
            val type = when(jsonObject.getString("brand")){
                "visa" -> CardType.VISA
                "amex" -> CardType.AMERICAN_EXPRESS
                "diners", "unionpay", "discover", "jcb" -> CardType.UNKNOWN
                "mastercard" -> CardType.MASTERCARD
                else -> CardType.UNKNOWN
            }

            return CardBuyer(
                jsonObject.getString("payment_method_id"),
                jsonObject.getString("last4"),
                type,
                jsonObject.getBoolean("is_valid"))
        }
    }
}
