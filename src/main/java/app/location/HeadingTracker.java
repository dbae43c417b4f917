/*
 * Combines a movement heading with device orientation and counts how many consecutive headings
 * agree. updateOrientation stores the latest finite azimuth, pitch and roll, and resets the streak
 * on a sharp tilt. updateHeading accepts a heading only under fresh orientation, adequate speed
 * and accuracy, and low pitch, and stores it relative to the azimuth. stableCount is the resulting
 * streak length.
 */
package app.location;

public final class HeadingTracker {
    /**
     * Returns the shortest angular difference in degrees between two compass headings.
     * Handles 360°/0° wrap-around (e.g., difference between 350° and 10° is 20°).
     * Result is in range [0, 180].
     */
    public static double angleDifference(double a, double b) {
        return Math.abs(((a - b + 540d) % 360d) - 180d);
    }

    public double azimuth, pitch, roll;

    public double lastHeading;

    public long updatedAtMillis, headingSinceMillis;

    public int stableCount;

    public final void updateHeading(double headingDegrees, double speedMetersPerSecond, double headingAccuracyDegrees, double pitchAxesDegrees, long whenMillis) {
        // A heading is rejected if orientation is over 250 ms old, speed is under 2 m/s, accuracy
        // is outside (0, 25], or pitch is finite and over 25°. Each rejection zeroes the streak.
        if (whenMillis - updatedAtMillis > 250L || Double.isInfinite(azimuth) || Double.isNaN(azimuth)
                || Double.isInfinite(headingDegrees) || Double.isNaN(headingDegrees)
                || speedMetersPerSecond < 2d || headingAccuracyDegrees > 25d || headingAccuracyDegrees <= 0d
                || !Double.isInfinite(pitchAxesDegrees) && !Double.isNaN(pitchAxesDegrees)
                && pitchAxesDegrees > 25d) {
            stableCount = 0;
            return;
        }
        // Example: heading 10 with azimuth 350 gives (−340 % 360 + 360) % 360 = 20.
        headingDegrees = ((headingDegrees - azimuth) % 360d + 360d) % 360d;
        // The streak grows only if the previous heading is finite, within 12° and under 2.5 s old.
        // Otherwise it restarts at 1.
        stableCount = !Double.isInfinite(lastHeading) && !Double.isNaN(lastHeading)
                && angleDifference(headingDegrees, lastHeading) < 12d &&
                whenMillis - headingSinceMillis < 2_500L ? stableCount + 1 : 1;
        lastHeading = headingDegrees;
        headingSinceMillis = whenMillis;
    }

    public final void updateOrientation(double azimuthDegrees, double pitchDegrees, double rollDegrees, long whenMillis) {
        if (!Double.isInfinite(azimuthDegrees) && !Double.isNaN(azimuthDegrees)
                && !Double.isInfinite(pitchDegrees) && !Double.isNaN(pitchDegrees)
                && !Double.isInfinite(rollDegrees) && !Double.isNaN(rollDegrees)) {
            // This check runs only once azimuth is finite. A jump over 15° in pitch or roll sets
            // lastHeading to NaN, so the next heading starts a fresh streak.
            if (!Double.isInfinite(azimuth) && !Double.isNaN(azimuth) && (angleDifference(pitchDegrees, pitch) > 15d
                    || angleDifference(rollDegrees, roll) > 15d)) {
                stableCount = 0;
                lastHeading = Double.NaN;
            }
            azimuth = azimuthDegrees;
            pitch = pitchDegrees;
            roll = rollDegrees;
            updatedAtMillis = whenMillis;
        }
    }
}
