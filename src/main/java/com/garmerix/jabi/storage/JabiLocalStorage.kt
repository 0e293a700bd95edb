/*
 * Wraps a private SharedPreferences file that holds a local token and the last-updated times for
 * conversations and transactions. Times are kept as epoch milliseconds. A missing value or 0 reads
 * back as null, and the reset methods write 0. Writes use apply, so new values are visible in
 * memory at once and reach disk in the background.
 */
package com.garmerix.jabi.storage

import android.content.Context
import android.content.SharedPreferences
import java.util.Date

object JabiLocalStorage
{
	fun getPreferences(context: Context): SharedPreferences {
		return context.getSharedPreferences("JabiStorage", Context.MODE_PRIVATE)
	}
	fun getLocalToken(context: Context): String? {
		return getPreferences(context).getString("LocalToken", null)
	}
	// Passing null removes the key, so getLocalToken then returns null.
	fun setLocalToken(context: Context, token: String?) {
		val editor = getPreferences(context).edit()
		editor.putString("LocalToken", token)
		editor.apply()
	}
	fun setLastUpdatedConversationsTime(context: Context, lastUpdated: Date) {
		val editor = getPreferences(context).edit()
		editor.putLong("LastUpdatedConversationsTime", lastUpdated.time)
		editor.apply()
	}
	fun getLastUpdatedConversationsTime(context: Context): Date? {
		val timeValue = getPreferences(context).getLong("LastUpdatedConversationsTime", 0)
		// getLong falls back to 0 when the key is missing, so a time never set and a reset time
		// both give null; for example, 1500 gives Date(1500).
		return if (timeValue > 0) Date(timeValue) else null
	}
	fun resetLastUpdatedConversationsTime(context: Context) {
		// Writes Date(0) instead of removing the key; the > 0 check in the getter makes both read
		// as null.
		setLastUpdatedConversationsTime(context, Date(0))
	}
	fun setLastUpdatedTransactionsTime(context: Context, lastUpdated: Date) {
		val editor = getPreferences(context).edit()
		editor.putLong("LastUpdatedTransactionsTime", lastUpdated.time)
		editor.apply()
	}
	fun getLastUpdatedTransactionsTime(context: Context): Date? {
		val timeValue = getPreferences(context).getLong("LastUpdatedTransactionsTime", 0)
		return if (timeValue > 0) Date(timeValue) else null
	}
	fun resetLastUpdatedTransactionsTime(context: Context) {
		setLastUpdatedTransactionsTime(context, Date(0))
	}
}
