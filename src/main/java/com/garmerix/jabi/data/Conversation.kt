/*
 * Models a chat between two users about one item, holding its messages and the time it was last
 * updated. It round-trips through a Parcel and through JSON, and createFromJson reads the same
 * capitalised keys that toJson writes. Dates in JSON pass through DateUtil's web format.
 * createJson builds a smaller body that carries only ids and a single message.
 */
package com.garmerix.jabi.data

import android.os.Parcel
import android.os.Parcelable

import com.garmerix.core.data.Base
import com.garmerix.core.data.User
import com.garmerix.core.utils.DataFactory
import com.garmerix.core.utils.DateUtil
import com.garmerix.jabi.utils.JabiFactory

import java.util.ArrayList
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class Conversation(override var id: Long, val userFrom: User, val userTo: User, val item: JabiItem, val messages: ArrayList<Message>, val lastUpdated: Date): Base("",id){


    /**
     * If the parcel has no user or item, a placeholder object is used, and a missing message list
     * becomes an empty one, so reading does not fail. The leading long is the id, so the
     * superclass write must put it first.
     */
    constructor(parcel: Parcel) : this(parcel.readLong(),
        parcel.readTypedObject(User.CREATOR)?: DataFactory.unknownUser(),
        parcel.readTypedObject(User.CREATOR)?: DataFactory.unknownUser(),
        parcel.readTypedObject(JabiItem.CREATOR)?: JabiFactory.unknownJabiItem(),
        parcel.createTypedArrayList(Message.CREATOR)?: arrayListOf(),
        Date( parcel.readLong())) {

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeTypedObject(userFrom, flags)
        parcel.writeTypedObject(userTo, flags)
        parcel.writeTypedObject(item, flags)
        parcel.writeTypedList(messages)
        // Stored as epoch milliseconds, matching the Date(long) read in the parcel constructor.
        parcel.writeLong( lastUpdated.time)
    }

    fun toJson(): JSONObject{
        val json = JSONObject()
        json.put("Id", this.id)
        json.put("UserFrom", this.userFrom.toJson())
        json.put("UserTo", this.userTo.toJson())
        json.put("Item", this.item.toJson(false))
        val ja = JSONArray()
        for(m in this.messages){
            ja.put(m.toJson())
        }
        json.put("Messages", ja)
        json.put("LastUpdated", DateUtil.getWebDateFromDate(this.lastUpdated))
        return json
    }

    companion object CREATOR : Parcelable.Creator<Conversation> {
        override fun createFromParcel(parcel: Parcel): Conversation {
            return Conversation(parcel)
        }

        override fun newArray(size: Int): Array<Conversation?> {
            return arrayOfNulls(size)
        }

        /**
         * A missing key makes these getters throw JSONException.
         */
        fun createFromJson(jsonObject: JSONObject): Conversation{
            return Conversation(
                jsonObject.getLong("Id"),
                User.createFromJson(jsonObject.getJSONObject("UserFrom")),
                User.createFromJson(jsonObject.getJSONObject("UserTo")),
                JabiItem.createFromJson(jsonObject.getJSONObject("Item")),
                JabiFactory.createMessagesList(jsonObject.getJSONArray("Messages")),
                DateUtil.getDateFromWeb(jsonObject.getString("LastUpdated"))
            )
        }

        /**
         * Unlike toJson, this writes plain ids for the users and the item and leaves out Id and
         * LastUpdated. The one message is wrapped in a single-element array.
         */
        fun createJson(userFromId: Long, userToId: Long, itemId: Long, message: Message): JSONObject{
            val json = JSONObject()
            json.put("UserFrom", userFromId)
            json.put("UserTo", userToId)
            json.put("Item", itemId)
            val ja = JSONArray()
            ja.put(message.toJson())
            json.put("Messages", ja)

            return json
        }
    }
}
