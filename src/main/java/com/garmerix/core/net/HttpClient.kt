/*
 * Sends HTTP requests through one OkHttp client per instance without blocking the caller. get, set
 * and update each build a request with a Basic Authorization header, attach a JSON body for POST
 * and PUT, and enqueue it. The outcome is handed to an HttpClientCallback that holds the response
 * and failure actions.
 */
package com.garmerix.core.net

import java.io.IOException
import java.net.URLEncoder
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Asynchronous HTTP calls; the username and password go as Basic auth, and set (POST) and update
 * (PUT) send a JSON body.
 */
abstract class HttpClient {

    private val client = OkHttpClient()

    fun get(url: String, username: String, password: String, responseAction: (Response) -> Unit, failureAction: (IOException) -> Unit) {
        execute(request(url, username, password).get().build(), responseAction, failureAction)
    }

    fun set(url: String, json: String, username: String, password: String, responseAction: (Response) -> Unit, failureAction: (IOException) -> Unit) {
        execute(request(url, username, password).post(json.toRequestBody(JSON)).build(), responseAction, failureAction)
    }

    fun update(url: String, json: String, username: String, password: String, responseAction: (Response) -> Unit, failureAction: (IOException) -> Unit) {
        execute(request(url, username, password).put(json.toRequestBody(JSON)).build(), responseAction, failureAction)
    }

    /**
     * Joins with & when the url already has a query, else with ?. Only the value is URL-encoded,
     * so "a?x=1" with key b and value "c d" gives "a?x=1&b=c+d".
     */
    fun addUrlParameter(url: String, key: String, value: String): String =
        url + (if (url.contains("?")) "&" else "?") + key + "=" + URLEncoder.encode(value, "UTF-8")

    /**
     * The ids go as one comma-joined Ids value, and the encoder turns each comma into %2C, so [3,
     * 7] becomes Ids=3%2C7.
     */
    fun addIds(url: String, ids: ArrayList<*>): String = addUrlParameter(url, "Ids", ids.joinToString(","))

    private fun request(url: String, username: String, password: String): Request.Builder =
        Request.Builder().url(url).header("Authorization", Credentials.basic(username, password))

    private fun execute(request: Request, responseAction: (Response) -> Unit, failureAction: (IOException) -> Unit) {
        client.newCall(request).enqueue(HttpClientCallback(responseAction, failureAction))
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
