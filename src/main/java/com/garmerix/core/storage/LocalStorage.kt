/*
 * Saves and reads string values by StorageKey in one app-private SharedPreferences file, so every
 * caller shares the same stored values.
 */
package com.garmerix.core.storage

import android.content.Context
import android.content.SharedPreferences
import com.garmerix.core.enums.StorageKey

object LocalStorage {
    private const val STORAGE_ID = "GarmeRixCoreStorage"

    fun set(context: Context, key: StorageKey, value: String) {
        with(getPreferences(context).edit()) {
            putString(key.key, value)
            apply()
        }
    }

    /**
     * A missing key returns defaultValue; the !! only throws if getString returns null, which set
     * never causes because it stores only non-null strings.
     */
    fun get(context: Context, key: StorageKey, defaultValue: String = ""): String = getPreferences(context)
        .getString(key.key, defaultValue)!!

    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(STORAGE_ID, Context.MODE_PRIVATE)
}
