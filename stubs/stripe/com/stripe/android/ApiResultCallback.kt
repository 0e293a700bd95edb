// Stand-in for the payment SDK's (com.stripe.android) result callback.
package com.stripe.android

interface ApiResultCallback<in ResultType> {
    fun onSuccess(result: ResultType)

    fun onError(e: Exception)
}
