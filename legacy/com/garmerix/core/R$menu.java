/*
 * Holds integer Android resource ids for six menu resources. A MenuInflater takes one of these
 * ints and fills a Menu with its items.
 */
package com.garmerix.core;

public abstract class R$menu {
    public static int menu_login = 2131623937;
    public static int menu_logout = 2131623938;
    public static int sidemenu_list = 2131623940;
    public static int sidemenu_list_debug = 2131623941;
    public static int sidemenu_list_logged = 2131623942;
    public static int sidemenu_list_logged_seller = 2131623943;
}
