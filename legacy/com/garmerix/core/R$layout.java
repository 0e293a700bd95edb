/*
 * Holds integer Android resource ids for layout resources. A LayoutInflater or setContentView
 * takes one of these ints and builds the view tree it names. Every value is distinct, so the three
 * control_dropdown layouts, for example, are three separate resources.
 */
package com.garmerix.core;

public abstract class R$layout {
    public static int activity_main = 2131492892;
    public static int activity_splash = 2131492893;
    public static int control_button = 2131492896;
    public static int control_check = 2131492899;
    public static int control_dropdown = 2131492900;
    public static int control_dropdown_item = 2131492901;
    public static int control_dropdown_main = 2131492902;
    public static int control_image = 2131492904;
    public static int control_image_preview = 2131492905;
    public static int control_image_slide = 2131492907;
    public static int control_input = 2131492908;
    public static int control_label_value = 2131492909;
    public static int control_list = 2131492910;
    public static int dialog_images = 2131492928;
    public static int dialog_login = 2131492929;
    public static int dialog_warning = 2131492931;
    public static int fragment_list = 2131492936;
    /**
     * The field name is spelled exactly as declared, and code must reference it with that same
     * spelling.
     */
    public static int fragment_list_widh_add = 2131492937;
    public static int fragment_register = 2131492942;
    public static int fragment_web = 2131492944;
    public static int item_empty = 2131492948;
}
