package display;

/**
 * How a map feature is shown: icon and label zooms (99 = never), priority, why it is hidden (empty
 * when shown), whether it is drawn subdued, and where the profile came from.
 */
public final class DisplayProfile {
    public final double minZoom;
    public final double labelMinZoom;
    public final int priority;
    public final String hiddenReason;
    public final boolean subdued;
    public final String source;
    public final String labelMode;

    public DisplayProfile(double minZoom, double labelMinZoom, int priority, String hiddenReason, boolean subdued, String source, String labelMode) {
        this.minZoom = minZoom;
        this.labelMinZoom = labelMinZoom;
        this.priority = priority;
        this.hiddenReason = hiddenReason;
        this.subdued = subdued;
        this.source = source;
        this.labelMode = labelMode;
    }
}
