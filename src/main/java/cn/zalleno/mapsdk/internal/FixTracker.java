package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;

/** Filtered kinematics of the latest fixes, kept by NavigationTracker. */
public final class FixTracker {
    public ZallenoLocationSample lastSample;
    public ZallenoLocationSample lastTrustedSample;
    public boolean lastTrusted;
    public boolean speedValid;
    public double smoothedSpeed;
    public double heading;
    public long headingTime;
    public double candidateHeading;
    public long candidateHeadingTime;
    public int headingStreak;
    public long lastUpdateTime;
    public double sampleAgeSeconds;

    /**
     * The fix as seen at elapsedMillis: its age grows from the sample's age at intake. It is
     * reliable while trusted and at most 5 s old; the heading is dropped 5 s after it was set.
     */
    public GeoPoint fixAt(long elapsedMillis) {
        if (lastSample == null) {
            return new GeoPoint(0.0, Double.NaN, Double.POSITIVE_INFINITY, Double.NaN, 0L, false, false, 0.0, false, null);
        }
        double age = sampleAgeSeconds + Math.max(0L, elapsedMillis - lastUpdateTime) / 1000.0;
        double bearing = elapsedMillis - headingTime <= 5000L ? heading : Double.NaN;
        GeoPoint fix = new GeoPoint(smoothedSpeed, bearing, age, lastSample.getAccuracyMeters(), lastSample.getRecordedAtMillis(),
                lastTrusted, lastTrusted && age <= 5.0, 0.0, speedValid, null);
        fix.speedAccuracy = lastSample.getSpeedAccuracyMetersPerSecond();
        return fix;
    }
}
