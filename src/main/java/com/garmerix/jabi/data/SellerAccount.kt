/*
 * Holds a seller's payment account state and moves it between JSON, read by createFromJson, and an
 * Android Parcel, through writeToParcel and the Parcel constructor. Both paths fill the same ten
 * constructor fields. The two lists of missing items hold pairs of a field name and an optional
 * deadline. On the Parcel path, the write order in writeToParcel must match the read order in the
 * secondary constructor exactly, including the two list blocks that writePairList encodes and
 * readPairList decodes. Nothing from Base is written or read here, so the Base fields are only
 * those passed to its constructor.
 */
package com.garmerix.jabi.data

import android.os.Parcel
import android.os.Parcelable

import com.garmerix.core.data.Base

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class SellerAccount(val accountId: String,
                         val email: String,
                         val country: String,
                         val defaultCurrency: String,
                         val chargesEnabled: Boolean,
                         val payoutsEnabled: Boolean,
                         val onboardingCompleted: Boolean,
                         var funds: Funds,
                         val missingRequired: ArrayList<Pair<String, Date?>>,
                         val missingOptional: ArrayList<Pair<String, Date?>>) : Base("", 0){
    /**
     * Reads fields in the exact order writeToParcel writes them. A null string becomes an empty
     * string, and funds must be present or the !! throws NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readTypedObject(Funds)!!,
        readPairList(parcel),
        readPairList(parcel),
        ) {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(accountId)
        dest.writeString(email)
        dest.writeString(country)
        dest.writeString(defaultCurrency)
        // Booleans are stored as a single byte, 1 or 0, and the constructor treats any non-zero
        // byte as true.
        dest.writeByte(if (chargesEnabled) 1 else 0)
        dest.writeByte(if (payoutsEnabled) 1 else 0)
        dest.writeByte(if (onboardingCompleted) 1 else 0)
        dest.writeTypedObject(funds, flags)
        writePairList(dest, missingRequired)
        writePairList(dest, missingOptional)
    }

    companion object CREATOR : Parcelable.Creator<SellerAccount> {
        override fun createFromParcel(parcel: Parcel): SellerAccount {
            return SellerAccount(parcel)
        }

        override fun newArray(size: Int): Array<SellerAccount?> {
            return arrayOfNulls(size)
        }

        /**
         * Every key is required: getString, getBoolean, getJSONObject and getJSONArray throw
         * JSONException when a key is missing, so one absent key fails the whole account.
         */
        fun createFromJson(jsonObject: JSONObject) : SellerAccount {
            val accountId = jsonObject.getString("account_id")
            val email = jsonObject.getString("email")
            val country = jsonObject.getString("country")
            val defaultCurrency = jsonObject.getString("default_currency")
            val chargesEnabled = jsonObject.getBoolean("charges_enabled")
            val payoutsEnabled = jsonObject.getBoolean("payouts_enabled")
            val onboardingCompleted = jsonObject.getBoolean("onboarding_completed")
            val funds = Funds.CREATOR.createFromJson(jsonObject.getJSONObject("funds"))
            val missingRequired = getMissingDocumentArray(jsonObject.getJSONArray("missing_required"))
            val missingOptional = getMissingDocumentArray(jsonObject.getJSONArray("missing_optional"))
            return SellerAccount(
                accountId, email, country, defaultCurrency, chargesEnabled, payoutsEnabled,
                    onboardingCompleted, funds, missingRequired, missingOptional
            )
        }

        /**
         * Expects the layout that writePairList produces: a count, then for each entry a string
         * followed by a long.
         */
        fun readPairList(parcel : Parcel) : ArrayList<Pair<String, Date?>> {
            val size = parcel.readInt()
            val pairList = ArrayList<Pair<String, Date?>>(size)
            for (i in 0 until size) {
                val field : String = parcel.readString() ?: ""
                val deadline = parcel.readLong()
                // -1 marks a missing deadline
                pairList.add(Pair(field,
                    if (deadline == -1L) null else Date(deadline)))
            }
            return pairList
        }

        fun writePairList(parcel: Parcel, pairList : ArrayList<Pair<String, Date?>>) {
            // The size goes first so readPairList knows how many entries follow. A Date with time
            // 5000 writes 5000, while a null deadline writes -1L.
            parcel.writeInt(pairList.size)
            pairList.forEach {
                val field = it.first
                val deadline = it.second
                parcel.writeString(field)
                parcel.writeLong(deadline?.time ?: -1L)
            }
        }

        /**
         * Turns each array element into a pair, and an entry whose deadline key is absent or JSON
         * null gets a null date.
         */
        fun getMissingDocumentArray(jsonArray: JSONArray) : ArrayList<Pair<String, Date?>> {
            val arrayList = ArrayList<Pair<String, Date?>>()
            val length = jsonArray.length()
            for (i in 0 until length) {
                val jsonObject = jsonArray.getJSONObject(i);
                val field = jsonObject.getString("field")
                // deadline is given in seconds
                val deadline = if (jsonObject.isNull("deadline")) null else
                    Date(jsonObject.getLong("deadline") * 1000)
                arrayList.add(Pair(field, deadline))
            }
            return arrayList
        }
    }
}
