/*
 * Maps the build-type string in BuildConfig to a BuildType, which decides whether the debug menu
 * is shown.
 */
package com.garmerix.core.config

import com.garmerix.core.BuildConfig
import com.garmerix.core.enums.BuildType

abstract class ConfigBase {
    companion object {
        fun showDebugMenu(): Boolean {
            return buildType == BuildType.DEV
        }

        val buildType: BuildType
            get() {
                // Any value other than "qa" or "release" falls back to DEV, which turns the debug
                // menu on.
                return when (BuildConfig.BUILD_TYPE) {
                    "qa" -> BuildType.TEST
                    "release" -> BuildType.PROD
                    else -> BuildType.DEV
                }
            }
    }
}
