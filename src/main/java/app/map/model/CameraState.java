/*
 * Immutable camera position: the point looked at plus zoom, tilt and bearing, all fixed when the
 * constructor runs.
 */
package app.map.model;

/**
 * A camera position: target, zoom, tilt and bearing.
 */
public final class CameraState {
    public final GeoPoint target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraState(GeoPoint target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
