/*
 * Holds integer Android resource ids for two array resources.
 */
package com.garmerix.core;

public abstract class R$array {
    public static int croatian_states = 2130903040;
    public static int months = 2130903041;
}
