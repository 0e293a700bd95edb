/*
 * Holds the integer Android resource id of one id resource.
 */
package androidx.recyclerview;

public abstract class R$id {
    public static int item_touch_helper_previous_elevation = 2131296715;
}
