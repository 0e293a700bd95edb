/*
 * Declares an exception type that carries no message or cause.
 */
package com.garmerix.core.net

class EncryptionException: Exception()
