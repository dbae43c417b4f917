package cn.zalleno.mapsdk.internal;

/**
 * Snapshot of the latest fix used for speech timing (also passed as GpsFix and TriggerSample).
 */
public final class GeoPoint {
    public final double speed;
    public final double bearing;
    /** Seconds between the fix and its use. */
    public final double fixAgeSeconds;
    public final double accuracy;
    public final long timeMillis;
    /** The bearing is known (not NaN or infinite). */
    public final boolean hasBearing;
    /** The last fix was trusted. */
    public final boolean hasFix;
    public final boolean reliable;
    /** Output latency of the voice, 0.2..3 s. */
    public final double speechDelay;
    public final boolean hasSpeed;
    /** Set by withOnRoad only. */
    public boolean onRoad;
    public final String voice;
    /** Speed accuracy of the fix in m/s, NaN when unknown; set by the navigation tracker. */
    public double speedAccuracy = Double.NaN;

    public GeoPoint(double speed, double bearing, double fixAgeSeconds, double accuracy, long timeMillis,
                    boolean hasFix, boolean reliable, double speechDelay, boolean hasSpeed, String voice) {
        this.speed = speed;
        this.bearing = bearing;
        this.fixAgeSeconds = fixAgeSeconds;
        this.accuracy = accuracy;
        this.timeMillis = timeMillis;
        this.hasBearing = !Double.isNaN(bearing) && !Double.isInfinite(bearing);
        this.hasFix = hasFix;
        this.reliable = reliable;
        this.speechDelay = speechDelay;
        this.hasSpeed = hasSpeed;
        this.voice = voice;
    }

    public GeoPoint withOnRoad(boolean onRoad) {
        GeoPoint copy = new GeoPoint(speed, bearing, fixAgeSeconds, accuracy, timeMillis, hasFix, reliable, speechDelay, hasSpeed, voice);
        copy.onRoad = onRoad;
        copy.speedAccuracy = speedAccuracy;
        return copy;
    }

    public GeoPoint withVoice(String voice) {
        GeoPoint copy = new GeoPoint(speed, bearing, fixAgeSeconds, accuracy, timeMillis, hasFix, reliable, speechDelay, hasSpeed, voice);
        copy.onRoad = onRoad;
        copy.speedAccuracy = speedAccuracy;
        return copy;
    }
}
