/*
 * Holds the integer Android resource id of one dimension resource.
 */
package androidx.drawerlayout;

public abstract class R$dimen {
    public static int def_drawer_elevation = 2131165302;
}
