/*
 * Holds integer Android resource ids for the id resources of this package. Calls such as
 * findViewById take one of these ints and return the element tagged with it, or null when the
 * current view tree has no such element.
 */
package com.garmerix.core;

public abstract class R$id {
    /**
     * Every value here is distinct and ascends in declaration order, but the values are not
     * contiguous. For example, 2131296310 is followed by 2131296342, so code must not reach one id
     * by stepping from another.
     */
    public static int action = 2131296310;
    public static int action_to_Register = 2131296342;
    public static int action_to_ResetPassword = 2131296343;
    public static int action_to_TermsAndConditions = 2131296346;
    public static int container = 2131296470;
    public static int controlButton = 2131296475;
    public static int controlCheck = 2131296476;
    public static int controlCheckLinkImage = 2131296477;
    public static int controlDropdownValue = 2131296478;
    public static int controlInputError = 2131296483;
    public static int controlInputLabel = 2131296484;
    public static int controlInputValue = 2131296485;
    public static int controlList = 2131296486;
    public static int controlListLoading = 2131296487;
    public static int controlListMessage = 2131296488;
    public static int defaultImage = 2131296520;
    public static int dialogHeader = 2131296542;
    public static int dialogLoginError = 2131296543;
    public static int dialogLoginPassword = 2131296544;
    public static int dialogLoginUsername = 2131296545;
    public static int dialogWarningText = 2131296547;
    public static int drawerLayout = 2131296566;
    public static int email = 2131296576;
    public static int error = 2131296585;
    public static int fragmentAddNew = 2131296624;
    public static int fragmentError = 2131296625;
    public static int fragmentList = 2131296626;
    public static int fragmentProgress = 2131296627;
    public static int fragmentWebview = 2131296628;
    public static int imageLoading = 2131296687;
    public static int imageSrc = 2131296688;
    public static int imageView = 2131296689;
    /**
     * image_src (2131296690) and imageSrc (2131296688) are separate ids. A lookup with one will
     * not find a view tagged with the other.
     */
    public static int image_src = 2131296690;
    public static int imagesLoading = 2131296693;
    public static int label = 2131296718;
    /**
     * This menu_login is an id resource. R$menu.menu_login names a menu resource with a different
     * value (2131623937), and the same holds for menu_logout, so the two are not interchangeable.
     */
    public static int menu_login = 2131296766;
    public static int menu_logout = 2131296767;
    public static int menu_register = 2131296768;
    public static int navHostFragment = 2131296808;
    public static int next = 2131296826;
    /**
     * This password (2131296864) is a view id. R$string.password (2131952064) shares the name but
     * is a string resource, so passing it to a view lookup finds nothing.
     */
    public static int password = 2131296864;
    public static int previous = 2131296885;
    public static int removeButton = 2131296898;
    public static int repeat_password = 2131296899;
    public static int sidemenu = 2131296952;
    public static int sidemenuHeaderTitle = 2131296953;
    public static int splashLoadingText = 2131296967;
    public static int splashProgress = 2131296968;
    public static int terms_and_conditions = 2131297014;
    public static int toolbar = 2131297054;
    public static int username = 2131297076;
    public static int value = 2131297077;
}
