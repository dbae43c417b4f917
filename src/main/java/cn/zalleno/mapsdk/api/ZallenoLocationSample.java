/*
 * Immutable location fix: a position plus accuracy, speed, bearing, timestamp and their
 * accuracies, with an optional mock flag. The seven-argument constructor delegates with mock null,
 * leaving it unknown rather than false. hasSpeed and hasBearing decide from the stored values
 * whether speed and bearing are usable.
 */
package cn.zalleno.mapsdk.api;

public final class ZallenoLocationSample {
    private final ZallenoLatLng location;
    /**
     * No value is validated; the constructor stores whatever it receives, including NaN.
     */
    private final float accuracyMeters;
    private final float speedMetersPerSecond;
    private final float bearingDegrees;
    private final long recordedAtMillis;
    private final float speedAccuracyMetersPerSecond;
    private final float bearingAccuracyDegrees;
    /**
     * Boxed so it can be null, as the shorter constructor leaves it.
     */
    private final Boolean mock;

    public ZallenoLocationSample(ZallenoLatLng location, float accuracyMeters, float speedMetersPerSecond,
            float bearingDegrees, long recordedAtMillis, float speedAccuracyMetersPerSecond,
            float bearingAccuracyDegrees) {
        this(location, accuracyMeters, speedMetersPerSecond, bearingDegrees, recordedAtMillis,
                speedAccuracyMetersPerSecond, bearingAccuracyDegrees, null);
    }

    public ZallenoLocationSample(ZallenoLatLng location, float accuracyMeters, float speedMetersPerSecond,
            float bearingDegrees, long recordedAtMillis, float speedAccuracyMetersPerSecond,
            float bearingAccuracyDegrees, Boolean mock) {
        this.location = location;
        this.accuracyMeters = accuracyMeters;
        this.speedMetersPerSecond = speedMetersPerSecond;
        this.bearingDegrees = bearingDegrees;
        this.recordedAtMillis = recordedAtMillis;
        this.speedAccuracyMetersPerSecond = speedAccuracyMetersPerSecond;
        this.bearingAccuracyDegrees = bearingAccuracyDegrees;
        this.mock = mock;
    }

    public ZallenoLatLng getLocation() { return location; }

    public float getAccuracyMeters() { return accuracyMeters; }

    public float getSpeedMetersPerSecond() { return speedMetersPerSecond; }

    public float getBearingDegrees() { return bearingDegrees; }

    public long getRecordedAtMillis() { return recordedAtMillis; }

    public float getSpeedAccuracyMetersPerSecond() { return speedAccuracyMetersPerSecond; }

    public float getBearingAccuracyDegrees() { return bearingAccuracyDegrees; }

    public Boolean getMock() { return mock; }

    // NaN marks an unknown speed or bearing.
    public boolean hasSpeed() { return Float.isFinite(speedMetersPerSecond) && speedMetersPerSecond >= 0F; }

    /**
     * Negative or non-finite values count as absent, so -1 or NaN gives false, while 0 counts as
     * present.
     */
    public boolean hasBearing() { return Float.isFinite(bearingDegrees) && bearingDegrees >= 0F; }
}
