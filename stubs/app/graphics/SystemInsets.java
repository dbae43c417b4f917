// Stand-in for androidx.core.graphics.Insets.
package app.graphics;

public final class SystemInsets {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    /**
     * The constructor is public; androidx Insets are built through Insets.of.
     */
    public SystemInsets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
