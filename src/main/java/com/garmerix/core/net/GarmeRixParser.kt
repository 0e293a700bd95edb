/*
 * Reads and interprets OkHttp responses from the API and builds request bodies, all as companion
 * functions so callers need no instance. Most readers go through readResponse, which consumes and
 * closes the body, so each Response can be parsed only once. JSON payloads carry their content
 * under a Data key, which makeDataPackage writes and getData reads, with AES decryption using the
 * key and IV from LocalStorage.
 */
package com.garmerix.core.net

import android.content.Context
import com.garmerix.core.data.WebImage
import com.garmerix.core.enums.StorageKey
import com.garmerix.core.storage.LocalStorage
import com.garmerix.core.utils.BaseFactory
import com.garmerix.core.utils.Encryption
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import okhttp3.Response

abstract class GarmeRixParser {

    companion object {
        fun Response.isValid(): Boolean {
            // Only exactly 200 counts as valid; other 2xx codes do not.
            return code == 200
        }

        /**
         * JvmName is required because an extension compiles to the same JVM signature as a
         * function taking the Response parameter.
         */
        @JvmName("isValidOf") fun isValid(response: Response) = response.isValid()

        @JvmName("getCleanResponseOf") fun getCleanResponse(response: Response) = response.getCleanResponse()

        @JvmName("getDecryptedDataOf") fun getDecryptedData(response: Response, context: Context) = response.getDecryptedData(context)

        @JvmName("getImagesOf") fun getImages(response: Response) = response.getImages()

        @JvmName("getCustomerIdOf") fun getCustomerId(response: Response, context: Context) = response.getCustomerId(context)

        fun readResponse(response: Response): String {
            var responseAsString = ""
            try {
                // An OkHttp body can be consumed once, so a second read of the same response ends
                // in the catch and returns "".
                responseAsString = response.use {
                    it.body?.string() ?: ""
                }
            } catch (exception: Exception) {
                //Nothing to do!
            }
            return responseAsString
        }

        fun Response.getVersion(): String? {
            return try {
                // first throws when no Version header exists, which is turned into null.
                headers("Version").first()
            } catch (exception: NoSuchElementException) {
                null
            }
        }

        fun Response.getCleanResponse(): String {
            val response = readResponse(this)
            // Removes every double quote, not just surrounding ones: "\"abc\"" becomes abc.
            return response.replace("\"", "")
        }

        fun Response.getData(): String {
            val response = readResponse(this)
            val jsonObject = JSONObject(response)
            // Throws JSONException if the body is not a JSON object or lacks Data.
            return jsonObject.getString("Data")
        }

        fun Response.getDecryptedData(context: Context): String {
            val data = this.getData()
            val aesKey = LocalStorage.get(context, StorageKey.AES_KEY)
            val iv = LocalStorage.get(context, StorageKey.IV)
            return Encryption.decryptAes(data, aesKey, iv)
        }

        fun makeDataPackage(data: String): String {
            val jsonObject = JSONObject()
            jsonObject.put("Data", data)
            return jsonObject.toString()
        }

        fun Response.getImages(): ArrayList<WebImage> {
            val response = readResponse(this)
            val jsonArray = JSONArray(response)
            return BaseFactory.createWebImageList(jsonArray)
        }

        fun Response.getRsaPublicKey(): String? {
            return try {
                val response = readResponse(this)
                val jsonObject = JSONObject(response)
                jsonObject.getString("RsaPublicKey")
            } catch (exception: JSONException) {
                // Parse failures become null so doubleApiCall can report the missing key.
                null
            }
        }

        fun Response.getCustomerId(context: Context): String {
            return try {
                val customerId = this.getDecryptedData(context)
                // Only JSONException is caught and mapped to ""; decryption errors propagate to
                // the caller.
                customerId.replace("\"", "")
            } catch (exception: JSONException) {
                ""
            }
        }
    }
}
