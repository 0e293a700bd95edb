package com.garmerix.jabi.config

import com.garmerix.core.config.ConfigBase

abstract class Config : ConfigBase() {
    /**
     * baseUrl is read on every access, so a changed property applies to later calls.
     */
    companion object {
        /**
         * The backend's base URL, ending with a slash. A setting: the system property
         * jabi.baseUrl, else the backend replacement on this machine.
         */
        val baseUrl: String
            get() = System.getProperty("jabi.baseUrl") ?: "http://localhost:8980/"

        // Placeholder key: payments go through the local stand-in of the payment SDK.
        const val stripePublicKey = "pk_test_placeholder"
    }
}
