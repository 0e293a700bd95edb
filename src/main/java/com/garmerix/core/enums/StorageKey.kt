/*
 * Maps each stored setting to the string key it is saved under.
 */
package com.garmerix.core.enums

enum class StorageKey(val key: String) {
    BASE_URL("BaseUrl"),
    USERNAME("Username"),
    PASSWORD("Password"),
    AES_KEY("AesKey"),
    IV("Iv")
}
