/*
 * Holds the integer Android resource id of one theme attribute.
 */
package androidx.recyclerview;

public abstract class R$attr {
    public static int recyclerViewStyle = 2130969571;
}
