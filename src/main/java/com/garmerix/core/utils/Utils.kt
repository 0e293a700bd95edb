/*
 * Small helpers used across screens: day mode, hiding the keyboard, typed Parcelable arguments and
 * currency text. None of them keeps state.
 */
package com.garmerix.core.utils

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.BundleCompat
import com.garmerix.core.R

object Utils {

    fun disableNightMode(disable: Boolean) {
        // Only forces day mode. Passing false leaves the current mode as it is and does not turn
        // night mode back on.
        if (disable) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    fun hideKeyboard(context: Context, view: View?) {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * A null bundle gives null without calling BundleCompat.
     */
    fun <T : Parcelable> getArgument(bundle: Bundle?, key: String, clazz: Class<T>): T? =
        bundle?.let { BundleCompat.getParcelable(it, key, clazz) }

    fun getAmountText(amount: Double, context: Context): String =
        context.getString(R.string.item_standard_currency, amount)
}
