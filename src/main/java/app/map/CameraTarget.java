/*
 * Pairs an owner object with a float. The controller form stores the value as given, and
 * ClickDispatcher uses it for a target zoom; the coordinate form wraps a bearing.
 */
package app.map;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

public final class CameraTarget {
    public final Object owner;
    public final float bearing;

    public CameraTarget(final MapController target, final float value) {
        this.owner = target;
        this.bearing = value;
    }

    /**
     * Worked example: -90 gives (-90 % 360 + 360) % 360 = 270, and 725 gives (5 + 360) % 360 = 5;
     * the result is then narrowed to float.
     */
    public CameraTarget(final ZallenoLatLng target, final double bearing) {
        this.owner = target;
        // Normalizes the bearing into [0, 360)
        this.bearing = (float) ((bearing % 360.0 + 360.0) % 360.0);
    }
}
