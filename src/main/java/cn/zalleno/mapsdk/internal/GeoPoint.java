package cn.zalleno.mapsdk.internal;

/**
 * Snapshot of the latest fix used for speech timing (also passed as GpsFix and TriggerSample).
 * Callers read the same slot under several names, so each slot is kept in all of them.
 */
public final class GeoPoint {
    public final double speed;
    public final double speedMps;
    public final double speedMetersPerSecond;
    public final double bearing;
    public final double heading;
    public final double bearingDegrees;
    /** Seconds between the fix and its use. */
    public final double fixAgeSeconds;
    public final double processingSeconds;
    public final double latency;
    public final double queueDistance;
    public final double deviation;
    public final double accuracy;
    public final double accuracyMeters;
    public final double segmentLength;
    public final long timeMillis;
    public final long timestamp;
    public final long timestampMillis;
    public final long time;
    public final long sampleTime;
    public final boolean hasBearing;
    public final boolean hasFix;
    public final boolean fixValid;
    public final boolean valid;
    public final boolean reliable;
    public final boolean positionConfirmed;
    public final boolean stable;
    /** Output latency of the voice, 0.2..3 s. */
    public final double speechDelay;
    public final double tailDistance;
    public final boolean hasSpeed;
    public final boolean onRoad;
    public final boolean simulated;
    public final String voice;
    public final String language;
    public final String routeId;
    /** Speed accuracy of the fix in m/s, NaN when unknown; set by the navigation tracker. */
    public double speedAccuracy = Double.NaN;

    public GeoPoint(double speed, double bearing, double fixAgeSeconds, double accuracy, long timeMillis,
                    boolean hasBearing, boolean reliable, double speechDelay, boolean hasSpeed, String voice) {
        this.speed = this.speedMps = this.speedMetersPerSecond = speed;
        this.bearing = this.heading = this.bearingDegrees = bearing;
        this.fixAgeSeconds = this.processingSeconds = this.latency = this.queueDistance = this.deviation = fixAgeSeconds;
        this.accuracy = this.accuracyMeters = this.segmentLength = accuracy;
        this.timeMillis = this.timestamp = this.timestampMillis = this.time = this.sampleTime = timeMillis;
        this.hasBearing = this.hasFix = this.fixValid = this.valid = hasBearing;
        this.reliable = this.positionConfirmed = this.stable = reliable;
        this.speechDelay = this.tailDistance = speechDelay;
        this.hasSpeed = this.onRoad = this.simulated = hasSpeed;
        this.voice = this.language = this.routeId = voice;
    }

    public GeoPoint withOnRoad(boolean onRoad) {
        return new GeoPoint(speed, bearing, fixAgeSeconds, accuracy, timeMillis, hasBearing, reliable, speechDelay, onRoad, voice);
    }

    public GeoPoint withVoice(String voice) {
        return new GeoPoint(speed, bearing, fixAgeSeconds, accuracy, timeMillis, hasBearing, reliable, speechDelay, hasSpeed, voice);
    }
}
