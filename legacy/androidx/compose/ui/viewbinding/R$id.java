/*
 * Holds the integer Android resource id of a single id resource.
 */
package androidx.compose.ui.viewbinding;

public abstract class R$id {
    public static int binding_reference = 2131296390;
}
