/*
 * Declares an empty marker interface with no members to implement.
 */
package com.garmerix.core.interfaces

interface BackPressedInterface
