/*
 * Builds the app's API calls on the inherited get, set and update requests, prefixing each
 * endpoint path with the base URL stored in LocalStorage. Results arrive only through callbacks:
 * getVersion turns the init response into an InitResponse, while the other calls hand the raw
 * Response or an IOException to the caller. Registration and email validation use a two-step flow
 * in which a first request returns an RSA public key and a second request sends the payload
 * encrypted with it. Each encrypt-and-send helper wraps the ciphertext with the parser's
 * makeDataPackage before sending.
 */
package com.garmerix.core.net

import android.content.Context
import com.garmerix.core.R
import com.garmerix.core.data.User
import com.garmerix.core.enums.InitResponse
import com.garmerix.core.enums.StorageKey
import com.garmerix.core.net.GarmeRixParser.Companion.getRsaPublicKey
import com.garmerix.core.net.GarmeRixParser.Companion.getVersion
import com.garmerix.core.net.GarmeRixParser.Companion.isValid
import com.garmerix.core.net.GarmeRixParser.Companion.makeDataPackage
import com.garmerix.core.storage.LocalStorage
import com.garmerix.core.utils.Encryption
import java.io.IOException
import javax.crypto.IllegalBlockSizeException
import okhttp3.Response
import org.json.JSONException

abstract class GarmeRixClient(val context: Context) : HttpClient() {

    companion object

    /**
     * Calls responseAction exactly once on every path, so the caller always learns the outcome,
     * including a network failure.
     */
    fun getVersion(appVersion: String, responseAction: (success: InitResponse) -> Unit) {
        // The stored base URL is joined by plain concatenation, so it must end with a slash for
        // the endpoint path to land correctly.
        val url = LocalStorage.get(context, StorageKey.BASE_URL) + "api/init.php"
        get(url, "", "", { response ->
            if (!response.isValid()) {
                responseAction(InitResponse.ERROR)
            } else {
                // Resolves to the Response extension from GarmeRixParser, which reads the first
                // Version header rather than the body.
                val apiVersion = response.getVersion()
                if (apiVersion == null) {
                    responseAction(InitResponse.VERSION_NOT_FOUND)
                } else {
                    // The literal "maintenance" in the header takes priority over any version
                    // comparison.
                    if (apiVersion == "maintenance") {
                        responseAction(InitResponse.MAINTENANCE)
                    } else {
                        // Only the first two dot-separated parts are compared, as strings: api
                        // "2.3" with app "2.3.9" gives OK, api "2.3" with app "2.4.1" gives
                        // UPDATE_NEEDED, and "02" differs from "2".
                        val apiVersionArray = apiVersion.split(".")
                        val appVersionArray = appVersion.split(".")
                        // A single-part value such as "5" on either side is treated as no usable
                        // version.
                        if (apiVersionArray.size < 2 || appVersionArray.size < 2) {
                            responseAction(InitResponse.VERSION_NOT_FOUND)
                        } else {
                            val updateNeeded =
                                apiVersionArray.getOrNull(0) != appVersionArray.getOrNull(0)
                                        || apiVersionArray.getOrNull(1) != appVersionArray.getOrNull(1)
                            responseAction(if (updateNeeded) InitResponse.UPDATE_NEEDED else InitResponse.OK)
                        }
                    }
                }
            }
        }, { _ ->
            responseAction(InitResponse.NETWORK)
        })
    }

    fun logout(responseAction: (Response) -> Unit, failureAction: (IOException) -> Unit) {
        // Unlike the other calls, credentials come from LocalStorage rather than from parameters.
        val url = LocalStorage.get(context, StorageKey.BASE_URL) + "api/logout.php"
        val username = LocalStorage.get(context, StorageKey.USERNAME)
        val password = LocalStorage.get(context, StorageKey.PASSWORD)
        get(url, username, password, responseAction, failureAction)
    }

    @Throws(JSONException::class)
    fun register(
        email: String,
        username: String,
        password: String,
        responseAction: (Response) -> Unit,
        failureAction: (IOException) -> Unit
    ) {
        // Builds the JSON payload first, so a JSONException is thrown before any request is made.
        val json = User.emailToJson(email)
        // The pre-register step supplies the RSA key and the register step receives the encrypted
        // email JSON.
        doubleApiCall(
            username,
            password,
            json,
            "api/pre_register.php",
            "api/register.php",
            responseAction,
            failureAction
        )
    }

    fun resetPassword(
        username: String,
        password: String,
        responseAction: (Response) -> Unit,
        failureAction: (IOException) -> Unit
    ) {
        val url = LocalStorage.get(context, StorageKey.BASE_URL) + "api/reset_password.php"
        get(url, username, password, responseAction, failureAction)
    }

    @Throws(JSONException::class)
    fun verifyUsernameAndEmail(
        email: String,
        username: String,
        responseAction: (Response) -> Unit,
        failureAction: (IOException) -> Unit
    ) {
        val json = User.emailToJson(email)
        // Passes an empty password because the user has none yet at this stage.
        doubleApiCall(
            username,
            "",
            json,
            "api/get_rsa_key.php",
            "api/validate_email.php",
            responseAction,
            failureAction
        )
    }

    // Fetches the RSA public key from url1, then sends the RSA-encrypted json to url2
    fun doubleApiCall(
        username: String,
        password: String,
        json: String,
        url1: String,
        url2: String,
        responseAction: (Response) -> Unit,
        failureAction: (IOException) -> Unit
    ) {
        // The second URL is built only after the first request succeeds.
        val firstApiUrl = LocalStorage.get(context, StorageKey.BASE_URL) + url1
        get(firstApiUrl, username, password, { response ->
            response.use {
                if (!response.isValid()) {
                    // A non-200 reply is handed to the caller as a normal response, not as a
                    // failure.
                    responseAction(response)
                } else {
                    // Reads the body; a missing key or unparsable JSON yields null.
                    val rsaPublicKey = response.getRsaPublicKey()
                    if (rsaPublicKey == null) {
                        val exception = IOException(context.getString(R.string.error_rsa_public_key))
                        failureAction(exception)
                    } else {
                        val secondApiUrl = LocalStorage.get(context, StorageKey.BASE_URL) + url2
                        try {
                            // Encryption happens here, so a payload too large for the RSA key
                            // surfaces as IllegalBlockSizeException.
                            setWithRsa(secondApiUrl, json, rsaPublicKey, username, password, responseAction, failureAction)
                        } catch (blockSizeException: IllegalBlockSizeException) {
                            // Converts the encryption error into an IOException so callers handle
                            // a single failure type.
                            val exception = IOException(context.getString(R.string.error_general))
                            failureAction(exception)
                        }
                    }
                }
            }
        }, failureAction)
    }

    @Throws(IllegalBlockSizeException::class)
    fun setWithRsa(
        url: String,
        json: String,
        rsaPublicKey: String,
        username: String,
        password: String,
        responseAction: (Response) -> Unit,
        failureAction: (IOException) -> Unit
    ) {
        // The ciphertext is wrapped as the Data field before posting.
        val encryptedData = Encryption.encryptRsa(json, rsaPublicKey)
        val encryptedJson = makeDataPackage(encryptedData)
        set(url, encryptedJson, username, password, responseAction, failureAction)
    }

    fun setWithAes(
        url: String,
        json: String,
        aesKey: String,
        iv: String,
        username: String,
        password: String,
        responseAction: (Response) -> Unit,
        failureAction: (IOException) -> Unit
    ) {
        // Key and IV are supplied by the caller; nothing here reads them from storage.
        val encryptedData = Encryption.encryptAES(json, aesKey, iv)
        val encryptedJson = makeDataPackage(encryptedData)
        set(url, encryptedJson, username, password, responseAction, failureAction)
    }

    fun updateWithAes(
        url: String,
        json: String,
        aesKey: String,
        iv: String,
        username: String,
        password: String,
        responseAction: (Response) -> Unit,
        failureAction: (IOException) -> Unit
    ) {
        val encryptedData = Encryption.encryptAES(json, aesKey, iv)
        val encryptedJson = makeDataPackage(encryptedData)
        // Same payload shape as setWithAes, but sent through the inherited update request instead
        // of set.
        update(url, encryptedJson, username, password, responseAction, failureAction)
    }
}
