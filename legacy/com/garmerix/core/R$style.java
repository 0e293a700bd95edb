/*
 * Holds integer Android resource ids for four style resources.
 */
package com.garmerix.core;

public abstract class R$style {
    public static int ErrorText = 2132017457;
    public static int HeadlineText = 2132017460;
    public static int InfoText = 2132017462;
    public static int NormalText = 2132017486;
}
