/*
 * Models a seller payout account built from a JSON object, stored as a CardBase whose cardId is
 * the account id. createFromJson reads each field with JSONObject's strict getters, so a missing
 * key or a wrongly typed value throws JSONException instead of producing a default. The required
 * and optional missing-document lists are both built by getMissingDocumentArray. That method pairs
 * each document field name with an optional deadline.
 */
package com.garmerix.jabi.data

import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class CardSeller(
    accountId: String,
    val bankName: String,
    last4: String,
    val currency: String,
    val onboardingUrl: String,
    val onboardingCompleted: Boolean,
    private val canReceiveMoney: Boolean,
    private val missingRequired: ArrayList<Pair<String, Date?>>,
    private val missingOptional: ArrayList<Pair<String, Date?>>,
    ) : CardBase(accountId, last4){

    companion object{
        fun createFromJson(jsonObject: JSONObject): CardSeller{
            val accountId = jsonObject.getString("account_id")
            val bankName = jsonObject.getString("bank_name")
            val last4 = jsonObject.getString("last4")
            val currency = jsonObject.getString("currency")
            val onboardingUrl = jsonObject.getString("onboarding_url")
            val onboardingCompleted = jsonObject.getBoolean("onboarding_completed")
            val canReceiveMoney= jsonObject.getBoolean("can_receive_money")

            val missingRequired = getMissingDocumentArray(jsonObject.getJSONArray("missing_required"))
            val missingOptional = getMissingDocumentArray(jsonObject.getJSONArray("missing_optional"))

            // accountId goes to the CardBase constructor as cardId, and last4 goes there too.
            return CardSeller(accountId, bankName, last4, currency, onboardingUrl, onboardingCompleted, canReceiveMoney, missingRequired, missingOptional)
        }

        // Deadlines arrive as Unix seconds
        fun getMissingDocumentArray(jsonArray: JSONArray): ArrayList<Pair<String,Date?>>{
            val missingDocuments = ArrayList<Pair<String,Date?>>()
            // An empty array yields an empty list, not null.
            for (i in 0 until jsonArray.length()) {
                val itemJson = jsonArray.getJSONObject(i)
                val document = itemJson.getString("field")
                // isNull is true both for an explicit JSON null and for an absent key, so either
                // case gives a null deadline instead of an exception.
                val deadline = if(itemJson.isNull("deadline")){
                    null
                }
                else{
                    // Date expects milliseconds, so the seconds are scaled; for example, a
                    // deadline of 90 becomes 90000 ms after the epoch.
                    Date(itemJson.getLong("deadline")*1000)
                }

                missingDocuments.add(Pair(document,deadline))
            }
            return missingDocuments
        }
    }



}
