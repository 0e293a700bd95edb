/*
 * Holds integer Android resource ids for six drawable resources. Each int is looked up through
 * Resources to get its drawable.
 */
package com.garmerix.core;

public abstract class R$drawable {
    public static int background_item_border_full = 2131230863;
    public static int ic_hide = 2131230922;
    public static int ic_show = 2131230938;
    public static int ic_status_error = 2131230939;
    public static int ic_status_ok = 2131230940;
    public static int missing_image = 2131230970;
}
