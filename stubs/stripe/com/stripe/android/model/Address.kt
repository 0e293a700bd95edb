// Stand-in for the payment SDK's (com.stripe.android) billing address.
package com.stripe.android.model

data class Address(
    val city: String? = null,
    val country: String? = null,
    val line1: String? = null,
    val line2: String? = null,
    val postalCode: String? = null,
    val state: String? = null
)
