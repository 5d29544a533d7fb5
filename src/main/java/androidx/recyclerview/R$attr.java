/*
 * Holds the integer resource id of the recyclerViewStyle theme attribute.
 */
package androidx.recyclerview;

public final class R$attr {
    public static final int recyclerViewStyle = 2130903337;
}
