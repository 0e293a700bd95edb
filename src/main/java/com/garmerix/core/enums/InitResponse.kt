/*
 * Lists the six outcomes an initialization can report, starting with OK.
 */
package com.garmerix.core.enums

enum class InitResponse {
    OK, ERROR, NETWORK, VERSION_NOT_FOUND, MAINTENANCE, UPDATE_NEEDED
}
