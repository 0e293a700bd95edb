// Stand-in for the payment SDK's (com.stripe.android) client: registers a card as a payment method
// from the card's own values (number with Luhn check, expiry, CVC). It moves no money and calls no
// service; the payment method id carries the card's brand, last 4 digits and expiry
// (pm_<brand>_<last4>_<MMYY>_<random>), which the backend stand-in reads when the card is attached.
package com.stripe.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import java.security.SecureRandom
import java.util.Calendar

/**
 * Both arguments are ignored and no request is sent, whereas the real SDK creates the payment
 * method through the payment API.
 */
@Suppress("UNUSED_PARAMETER")
class Stripe(context: Context, publishableKey: String) {

    /** The result reaches the callback on the main thread, as with the real SDK. */
    fun createPaymentMethod(paymentMethodCreateParams: PaymentMethodCreateParams, callback: ApiResultCallback<PaymentMethod>) {
        val result = try {
            Result.success(register(paymentMethodCreateParams))
        } catch (e: Exception) {
            Result.failure(e)
        }
        val deliver = Runnable {
            result.fold({ callback.onSuccess(it) }, { callback.onError(it as Exception) })
        }
        if (Looper.myLooper() == Looper.getMainLooper()) deliver.run() else Handler(Looper.getMainLooper()).post(deliver)
    }

    private fun register(params: PaymentMethodCreateParams): PaymentMethod {
        val card = params.card
        val number = (card.number ?: "").replace(" ", "").replace("-", "")
        if (!Regex("\\d{12,19}").matches(number) || !luhn(number)) throw Exception("Your card number is incorrect.")
        val month = card.expiryMonth ?: 0
        if (month !in 1..12) throw Exception("Your card's expiration month is invalid.")
        val year = (card.expiryYear ?: 0).let { if (it in 0..99) 2000 + it else it }
        val now = Calendar.getInstance()
        if (year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1)
            throw Exception("Your card's expiration date is in the past.")
        val brand = brand(number)
        if (!Regex(if (brand == "amex") "\\d{4}" else "\\d{3}").matches(card.cvc ?: ""))
            throw Exception("Your card's security code is invalid.")
        val suffix = (1..14).map { ID_CHARS[random.nextInt(ID_CHARS.length)] }.joinToString("")
        // Unlike the real SDK's opaque ids, this id carries brand, last four digits and expiry.
        val id = "pm_${brand}_${number.takeLast(4)}_%02d%02d_$suffix".format(month, year % 100)
        return PaymentMethod(id, params.billingDetails)
    }

    private fun luhn(number: String): Boolean = number.reversed().mapIndexed { index, c ->
        val digit = c - '0'
        if (index % 2 == 1) (digit * 2).let { if (it > 9) it - 9 else it } else digit
    }.sum() % 10 == 0

    private fun brand(number: String): String {
        val two = number.take(2).toInt()
        val three = number.take(3).toInt()
        val four = number.take(4).toInt()
        return when {
            number.startsWith("4") -> "visa"
            two in 51..55 || four in 2221..2720 -> "mastercard"
            two == 34 || two == 37 -> "amex"
            four == 6011 || two == 65 || three in 644..649 -> "discover"
            two == 36 || two == 38 || two == 39 || three in 300..305 -> "diners"
            four in 3528..3589 -> "jcb"
            two == 62 -> "unionpay"
            else -> "unknown"
        }
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
    }
}
