/*
 * Holds integer Android resource ids for string resources. Context.getString or
 * Resources.getString takes one of these ints and returns the text for the current locale. An id
 * that has no matching resource makes these calls throw Resources.NotFoundException.
 */
package com.garmerix.core;

public abstract class R$string {
    public static int control_dropdown_empty = 2131951697;
    public static int dialog_cancel = 2131951736;
    public static int dialog_init_button = 2131951737;
    public static int dialog_init_text_error = 2131951738;
    /**
     * The dialog_init fields pair a text with a title for the maintenance and update-needed cases,
     * and likewise for the error case above. Each text and title is a separate resource with its
     * own id.
     */
    public static int dialog_init_text_maintenance = 2131951739;
    public static int dialog_init_text_update_needed = 2131951740;
    public static int dialog_init_text_version_not_found = 2131951741;
    public static int dialog_init_title_error = 2131951742;
    public static int dialog_init_title_maintenance = 2131951743;
    public static int dialog_init_title_update_needed = 2131951744;
    public static int dialog_login_cancel = 2131951745;
    public static int dialog_login_error_activation = 2131951746;
    public static int dialog_login_error_auth = 2131951747;
    public static int dialog_login_forgot = 2131951748;
    public static int dialog_login_ok = 2131951749;
    public static int dialog_login_title = 2131951750;
    public static int dialog_login_username = 2131951751;
    public static int dialog_ok = 2131951752;
    public static int dialog_warning_signup_ok_text = 2131951757;
    public static int dialog_warning_signup_ok_title = 2131951758;
    public static int error_forced_logout = 2131951764;
    public static int error_general = 2131951765;
    public static int error_network = 2131951768;
    public static int error_rsa_public_key = 2131951769;
    public static int fragment_home_empty_list = 2131951807;
    public static int fragment_register_button = 2131951842;
    public static int fragment_register_email = 2131951843;
    public static int fragment_register_error_email_exists = 2131951844;
    public static int fragment_register_error_email_invalid = 2131951845;
    public static int fragment_register_error_passwords_not_equal = 2131951846;
    public static int fragment_register_error_terms_and_conditions = 2131951847;
    public static int fragment_register_error_username_exists = 2131951848;
    public static int fragment_register_repeat_password = 2131951849;
    public static int fragment_register_terms_and_conditions = 2131951850;
    public static int fragment_register_username = 2131951852;
    /**
     * step1 (2131951853) and step2 (2131951854) are separate resources. Reading one never yields
     * the other's text.
     */
    public static int fragment_reset_password_button_step1 = 2131951853;
    public static int fragment_reset_password_button_step2 = 2131951854;
    public static int fragment_reset_password_invalid_verification = 2131951855;
    public static int fragment_reset_password_success = 2131951856;
    public static int item_standard_currency = 2131951877;
    /**
     * This password is a string resource. R$id.password has a different value (2131296864) and
     * names a view id, so using it here looks up an unrelated resource.
     */
    public static int password = 2131952064;
    public static int search = 2131952078;
}
