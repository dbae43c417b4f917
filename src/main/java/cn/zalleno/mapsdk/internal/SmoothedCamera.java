/*
 * Holds bearing, zoom and tilt, set once in the constructor.
 */
package cn.zalleno.mapsdk.internal;

/** One smoothed follow-camera frame from CameraSmoother.step. */
public final class SmoothedCamera {
    public final double bearing;
    public final double zoom;
    public final double tilt;

    public SmoothedCamera(double bearing, double zoom, double tilt) {
        this.bearing = bearing;
        this.zoom = zoom;
        this.tilt = tilt;
    }
}
