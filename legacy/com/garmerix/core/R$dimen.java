/*
 * Holds the integer Android resource id of one dimension resource.
 */
package com.garmerix.core;

public abstract class R$dimen {
    public static int item_image_size = 2131165367;
}
