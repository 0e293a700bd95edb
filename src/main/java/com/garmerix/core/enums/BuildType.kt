/*
 * Declares three build types, DEV, TEST and PROD, in that order.
 */
package com.garmerix.core.enums

enum class BuildType {
    DEV, TEST, PROD
}
