// Stand-in for the payment SDK's (com.stripe.android) payment method and its billing details.
package com.stripe.android.model

/**
 * Only id and billing details; the SDK's PaymentMethod also carries type, card data and creation
 * time.
 */
data class PaymentMethod(val id: String, val billingDetails: BillingDetails?) {

    data class BillingDetails(val address: Address?, val email: String?, val name: String?, val phone: String?) {
        class Builder {
            private var address: Address? = null
            private var email: String? = null
            private var name: String? = null
            private var phone: String? = null

            fun setAddress(address: Address?) = apply { this.address = address }
            fun setEmail(email: String?) = apply { this.email = email }
            fun setName(name: String?) = apply { this.name = name }
            fun setPhone(phone: String?) = apply { this.phone = phone }
            fun build() = BillingDetails(address, email, name, phone)
        }
    }
}
