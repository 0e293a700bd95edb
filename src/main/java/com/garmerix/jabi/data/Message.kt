/*
 * Represents one chat message, which may also carry an offer action and an amount. In a Parcel the
 * offer type is stored by enum ordinal. In JSON it is stored by its id and resolved back with
 * OfferType.fromId. getValueText turns the offer into display text from string resources.
 */
package com.garmerix.jabi.data

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.garmerix.core.data.Base
import com.garmerix.jabi.R
import com.garmerix.jabi.enums.OfferType

import org.json.JSONObject

class Message(override var id: Long,
              val conversationId: Long,
              val sender: Long,
              val message: String,
              val offerType: OfferType,
              val value: Double): Base("",id){

    /**
     * The leading long is the id, so the superclass write must emit it before the fields written
     * here.
     */
    constructor(parcel: Parcel) : this(parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString()?: "",
        OfferType.values()[parcel.readInt()],
        parcel.readDouble()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeLong(conversationId)
        parcel.writeLong(sender)
        parcel.writeString(message)
        parcel.writeInt(offerType.ordinal)
        parcel.writeDouble(value)
    }

    fun toJson(): JSONObject{
        val json = JSONObject()
        json.put("Id", this.id)
        json.put("ConversationId", this.conversationId)
        json.put("Sender", this.sender)
        json.put("Message", this.message)
        json.put("OfferType", this.offerType.id)
        json.put("Value", this.value)
        return json
    }

    /**
     * The when is exhaustive over OfferType, so a new enum value needs a branch here. For example,
     * an OFFER with value 12.5 is formatted into the message_offer pattern, while WITHDRAW and
     * CANCEL ignore the value.
     */
    fun getValueText(context: Context): String{
        return when(this.offerType){
            OfferType.OFFER -> String.format(context.getString(R.string.message_offer), this.value)
            OfferType.WITHDRAW ->context. getString(R.string.message_withdraw)
            OfferType.ACCEPT -> String.format(context.getString(R.string.message_accept), this.value)
            OfferType.REJECT -> String.format(context.getString(R.string.message_reject), this.value)
            OfferType.CANCEL ->context. getString(R.string.message_cancel)
            OfferType.BUY -> String.format(context.getString(R.string.message_buy), this.value)
        }
    }

    companion object CREATOR : Parcelable.Creator<Message> {
        override fun createFromParcel(parcel: Parcel): Message {
            return Message(parcel)
        }

        override fun newArray(size: Int): Array<Message?> {
            return arrayOfNulls(size)
        }

        fun createFromJson(jsonObject: JSONObject): Message{
            return Message(jsonObject.getLong("Id"),
                jsonObject.getLong("ConversationId"),
                jsonObject.getLong("Sender"),
                jsonObject.getString("Message"),
                OfferType.fromId(jsonObject.getInt("OfferType"))!!,
                jsonObject.getDouble("Value"))
        }
    }

}
