/*
 * Adapts two Kotlin lambdas to OkHttp's Callback, forwarding each response or IOException to the
 * matching lambda.
 */
package com.garmerix.core.net

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class HttpClientCallback(
    private val responseAction: (success: Response) -> Unit,
    private val failureAction: (exception: IOException) -> Unit
) : Callback {
    /**
     * Runs for every HTTP status; checking codes is left to responseAction.
     */
    override fun onResponse(call: Call, response: Response) {
        responseAction(response)
    }

    override fun onFailure(call: Call, exception: IOException) {
        failureAction(exception)
    }
}
