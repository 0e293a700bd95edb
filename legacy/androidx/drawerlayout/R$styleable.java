/*
 * Holds arrays of attribute ids for styleable groups, in the form passed to
 * obtainStyledAttributes. An index field gives a position within its group's array, and the
 * returned TypedArray is read at that same position.
 */
package androidx.drawerlayout;

public abstract class R$styleable {
    public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968625, 2130969235};
    public static int[] DrawerLayout = {2130969024};
    /**
     * Position 0 of DrawerLayout, which is its only entry (2130969024).
     */
    public static int DrawerLayout_elevation = 0;
    public static int[] FontFamily = {2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133};
    public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969124, 2130969134, 2130969135, 2130969136, 2130969880};
    public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] GradientColorItem = {16843173, 16844052};
}
