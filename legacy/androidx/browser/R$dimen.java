/*
 * Holds integer Android resource ids for two dimension resources, read as static fields.
 */
package androidx.browser;

public abstract class R$dimen {
    public static int browser_actions_context_menu_max_width = 2131165269;
    public static int browser_actions_context_menu_min_padding = 2131165270;
}
