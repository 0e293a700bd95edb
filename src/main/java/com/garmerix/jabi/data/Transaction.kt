/*
 * Represents a payment between two users for one item, with its price, fees and date, and converts
 * it to and from an Android Parcel and a JSON object. The Parcel path starts with the Base fields
 * through super.writeToParcel, then writes the rest in a fixed order that the Parcel constructor
 * reads back in the same order. toJson and createFromJson use the same PascalCase keys, so an
 * object written by one can be read by the other. createJson builds a smaller body that refers to
 * the receiving user and the item only by id.
 */
package com.garmerix.jabi.data

import android.os.Parcel
import android.os.Parcelable

import com.garmerix.core.data.Base
import com.garmerix.core.data.User
import com.garmerix.core.utils.DataFactory
import com.garmerix.core.utils.DateUtil
import com.garmerix.jabi.utils.JabiFactory

import java.util.Date

import org.json.JSONObject

class Transaction(override val id : Long,
                       val userFrom : User,
                       val userTo : User,
                       val item : JabiItem,
                       val stripePaymentIntentId : String,
                       val customerId : String,
                       val paymentMethodId : String,
                       val sellerId : String,
                       val price : Double,
                       var stripeFee : Double,
                       val fee : Double,
                       val date : Date) : Base("", id) {
    /**
     * The first readLong becomes id and has to line up with what super.writeToParcel emits. A
     * missing user or item falls back to the factory placeholder instead of failing, and null
     * strings become empty.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readTypedObject(User) ?: DataFactory.unknownUser(),
        parcel.readTypedObject(User) ?: DataFactory.unknownUser(),
        parcel.readTypedObject(JabiItem) ?: JabiFactory.unknownJabiItem(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        Date(parcel.readLong())
    ) {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // This call must stay first, because the constructor consumes the leading long before it
        // reads the users.
        super.writeToParcel(dest, flags)
        dest.writeTypedObject(userFrom, flags)
        dest.writeTypedObject(userTo, flags)
        dest.writeTypedObject(item, flags)
        dest.writeString(stripePaymentIntentId)
        dest.writeString(customerId)
        dest.writeString(paymentMethodId)
        dest.writeString(sellerId)
        dest.writeDouble(price)
        dest.writeDouble(stripeFee)
        dest.writeDouble(fee)
        // The date travels as epoch milliseconds and is rebuilt with Date(long).
        dest.writeLong(date.time)
    }

    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("Id", id)
        jsonObject.put("UserFrom", userFrom.toJson())
        jsonObject.put("UserTo", userTo.toJson())
        jsonObject.put("Item", item.toJson(false))
        jsonObject.put("StripePaymentIntentId", stripePaymentIntentId)
        jsonObject.put("CustomerId", customerId)
        jsonObject.put("PaymentMethodId", paymentMethodId)
        jsonObject.put("SellerId", sellerId)
        jsonObject.put("Price", price)
        jsonObject.put("StripeFee", stripeFee)
        jsonObject.put("Fee", fee)
        // The date is written as a string through DateUtil, and createFromJson reads it back with
        // DateUtil.getDateFromWeb.
        jsonObject.put("Date", DateUtil.getWebDateFromDate(date))
        return jsonObject
    }

    companion object CREATOR : Parcelable.Creator<Transaction> {
        override fun createFromParcel(parcel: Parcel): Transaction {
            return Transaction(parcel)
        }

        override fun newArray(size: Int): Array<Transaction?> {
            return arrayOfNulls(size)
        }

        /**
         * All keys are required, so a missing one makes the JSONObject getters throw
         * JSONException. The nested users and the item are built by their own createFromJson.
         */
        fun createFromJson(jsonObject: JSONObject): Transaction {
            val id = jsonObject.getLong("Id")
            val userFrom = User.createFromJson(jsonObject.getJSONObject("UserFrom"))
            val userTo = User.createFromJson(jsonObject.getJSONObject("UserTo"))
            val item = JabiItem.createFromJson(jsonObject.getJSONObject("Item"))
            val stripePaymentIntentId = jsonObject.getString("StripePaymentIntentId")
            val customerId = jsonObject.getString("CustomerId")
            val paymentMethodId = jsonObject.getString("PaymentMethodId")
            val sellerId = jsonObject.getString("SellerId")
            val price = jsonObject.getDouble("Price")
            val stripeFee = jsonObject.getDouble("StripeFee")
            val fee = jsonObject.getDouble("Fee")
            val date = DateUtil.getDateFromWeb(jsonObject.getString("Date"))
            return Transaction(id, userFrom, userTo, item, stripePaymentIntentId, customerId,
                paymentMethodId, sellerId, price, stripeFee, fee, date)
        }

        /**
         * Unlike toJson, this sends only the recipient and item ids plus the payment references
         * and price. The id, sender, fees, date and payment intent id are not included.
         */
        fun createJson(userToId : Long, itemId : Long, paymentMethodId : String,
                       customerId : String, sellerId : String,
                       price : Double) : JSONObject {
            val jsonObject = JSONObject()
            jsonObject.put("UserTo", userToId)
            jsonObject.put("Item", itemId)
            jsonObject.put("PaymentMethodId", paymentMethodId)
            jsonObject.put("CustomerId", customerId)
            jsonObject.put("SellerId", sellerId)
            jsonObject.put("Price", price)
            return jsonObject
        }
    }
}
