package app.map.model;

/**
 * Style of the location indicator. mode 0 does not follow, 1 centers once, 2 keeps following.
 * The defaults are the colors the navigation screen sets.
 */
public final class RouteStyle {
    public int mode;
    public boolean visible = true;
    public boolean pulsing;
    public int accuracyFillColor = 571631845;
    public int accuracyStrokeColor = -2012059419;
    public int indicatorColor = -15570715;
    public float strokeWidth = 1f;
}
