/*
 * Lists the attribute ids for RecyclerView in ascending order, ready for obtainStyledAttributes.
 * Each of its twelve positions has an index field, and a TypedArray built from that array is read
 * at these indices.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969250, 2130969578, 2130969642, 2130969657};
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    /**
     * Index 0 even though it is declared third, because the orientation id 16842948 is the
     * smallest in the array.
     */
    public static int RecyclerView_android_orientation = 0;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;
}
