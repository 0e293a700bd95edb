/*
 * Pairs each styleable attribute array with index fields that name its positions. The arrays go to
 * obtainStyledAttributes, and a TypedArray built from one of them is read at these indices. Every
 * array here keeps its attribute ids in ascending order. Each index therefore follows that sorted
 * order rather than the order in which the fields are declared.
 */
package androidx.navigation.common;

public abstract class R$styleable {
    public static int[] NavAction = {16842960, 2130968987, 2130969041, 2130969053, 2130969246, 2130969539, 2130969540, 2130969541, 2130969542, 2130969543, 2130969577};
    /**
     * Position 0 of NavAction, holding 16842960. The other NavAction indices count up to 10, the
     * last of its eleven entries.
     */
    public static int NavAction_android_id = 0;
    public static int NavAction_destination = 1;
    public static int NavAction_enterAnim = 2;
    public static int NavAction_exitAnim = 3;
    public static int NavAction_launchSingleTop = 4;
    public static int NavAction_popEnterAnim = 5;
    public static int NavAction_popExitAnim = 6;
    public static int NavAction_popUpTo = 7;
    public static int NavAction_popUpToInclusive = 8;
    public static int NavAction_popUpToSaveState = 9;
    public static int NavAction_restoreState = 10;
    public static int[] NavArgument = {16842755, 16843245, 2130968639, 2130969491};
    /**
     * Index 1 even though it is declared before name, because the defaultValue id 16843245 sorts
     * after the name id 16842755 at index 0.
     */
    public static int NavArgument_android_defaultValue = 1;
    public static int NavArgument_android_name = 0;
    public static int NavArgument_argType = 2;
    public static int NavArgument_nullable = 3;
    public static int[] NavDeepLink = {16844014, 2130968578, 2130969422, 2130969890};
    public static int NavDeepLink_action = 1;
    public static int NavDeepLink_mimeType = 2;
    public static int NavDeepLink_uri = 3;
    public static int[] NavGraphNavigator = {2130969659};
    public static int NavGraphNavigator_startDestination = 0;
    public static int[] Navigator = {16842753, 16842960, 2130969583};
    /**
     * Index 0 holds 16842753. The android_id field that follows is index 1, holding 16842960, so a
     * label read at index 1 would return the id instead.
     */
    public static int Navigator_android_label = 0;
    public static int Navigator_android_id = 1;
    public static int Navigator_route = 2;
}
