/*
 * Moves a user's account fields through Parcels and JSON. writeToParcel and the Parcel constructor
 * must keep one field order, with the icon behind a presence flag. toJson and createFromJson share
 * key names, and the companion also builds one-key JSON bodies for an email or an icon.
 */
package com.garmerix.core.data

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

import com.garmerix.core.utils.ImageUtil

import org.json.JSONObject

class User(
        id: Long,
        val username: String,
        val email: String,
        name: String,
        var icon: Bitmap?,
        var customerId: String,
        var defaultPaymentMethodId: String,
        val isSeller: Boolean,
        val sellerId: String
): Base(name, id) {

    /**
     * Reads in writeToParcel's order: id, username, email, name, then an int that is 1 only when a
     * bitmap follows, customer id, payment method id, a seller byte where any nonzero value means
     * true, and seller id.
     */
    constructor(parcel: Parcel) : this(
            id = parcel.readLong(),
            username = parcel.readString() ?: "",
            email = parcel.readString() ?: "",
            name = parcel.readString() ?: "",
            icon = if (parcel.readInt() == 1) parcel.readTypedObject(Bitmap.CREATOR) else null,
            customerId = parcel.readString() ?: "",
            defaultPaymentMethodId = parcel.readString() ?: "",
            isSeller = parcel.readByte() != 0.toByte(),
            sellerId = parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The constructor reads a long id first, so the base class must write exactly that here.
        super.writeToParcel(parcel, flags)
        parcel.writeString(username)
        parcel.writeString(email)
        parcel.writeString(name)
        // The int flag the parcel constructor checks, then the typed icon when there is one.
        parcel.writeInt(if (icon != null) 1 else 0)
        icon?.let { parcel.writeTypedObject(it, flags) }
        parcel.writeString(customerId)
        parcel.writeString(defaultPaymentMethodId)
        parcel.writeByte(if (isSeller) 1 else 0)
        parcel.writeString(sellerId)
    }

    fun toJson() : JSONObject {
        val json = JSONObject()

        json.put("Id", id)
        json.put("Username", username)
        json.put("Email", email)
        json.put("Name", name)
        // Putting null makes org.json remove the key, so the output has no Icon entry.
        json.put("Icon", null)
        json.put("CustomerId", customerId)
        json.put("DefaultPaymentMethodId", defaultPaymentMethodId)
        // Written as 1 or 0, because createFromJson treats only 1 as true.
        json.put("IsSeller", if (isSeller) 1 else 0)
        json.put("SellerId", sellerId)

        return json
    }

    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User = User(parcel)
        override fun newArray(size: Int) = arrayOfNulls<User>(size)

        /**
         * Returns the text of an object whose only key is Email.
         */
        fun emailToJson(email: String) : String {
            val json = JSONObject()

            json.put("Email", email)

            return json.toString()
        }

        /**
         * ImageUtil.bitmapToString supplies the value of the single Icon key.
         */
        fun iconToJson(icon: Bitmap): String {
            val json = JSONObject()

            json.put("Icon", ImageUtil.bitmapToString(icon))

            return json.toString()
        }

        /**
         * A missing Id, Username or Email makes getLong or getString throw. The other keys fall
         * back to defaults, and IsSeller is true only for exactly 1.
         */
        fun createFromJson(jsonObject: JSONObject): User {
            return User(
                    jsonObject.getLong("Id"),
                    jsonObject.getString("Username"),
                    jsonObject.getString("Email"),
                    jsonObject.optString("Name", ""),
                    ImageUtil.stringToBitmap(jsonObject.optString("Icon")),
                    jsonObject.optString("CustomerId", ""),
                    jsonObject.optString("DefaultPaymentMethodId", ""),
                    jsonObject.optInt("IsSeller", 0) == 1,
                    jsonObject.optString("SellerId", "")
            )
        }
    }
}
