/*
 * Lists the RecyclerView attribute array and index constants that give each attribute's position
 * within it.
 */
package androidx.recyclerview;

public final class R$styleable {
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
    /**
     * Order must match the index constants above: RecyclerView_android_orientation is 0 and names
     * the first entry, while RecyclerView_stackFromEnd is 11 and names the twelfth and last.
     */
    public static final int[] RecyclerView = {16842948, 16842987, 16842993, 2130903228, 2130903229, 2130903230, 2130903231, 2130903232, 2130903269, 2130903340, 2130903369, 2130903375};
}
