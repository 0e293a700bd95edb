/*
 * Holds the integer Android resource id of one color resource.
 */
package com.garmerix.core;

public abstract class R$color {
    public static int text = 2131100535;
}
