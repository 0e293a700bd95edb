/*
 * Holds the integer Android resource id of one theme attribute.
 */
package androidx.drawerlayout;

public abstract class R$attr {
    public static int drawerLayoutStyle = 2130969015;
}
