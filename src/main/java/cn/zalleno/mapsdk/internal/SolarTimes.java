/*
 * Approximates sunrise and sunset for a position and time and stores them, with whether the sun is
 * up at that time, in the public fields; each call to calculate overwrites all three.
 */
package cn.zalleno.mapsdk.internal;

public final class SolarTimes {

    public static SolarTimes SHARED;

    // 2000-01-01T12:00:00Z in epoch milliseconds
    private static final long EPOCH_2000_MILLIS = 946728000000L;
    public long sunriseMillis;
    public long sunsetMillis;
    public int polarState; // 0: the sun is up, 1: the sun is down

    public void calculate(double latitude, double longitude, long timeMillis) {
        // Works in days since the reference epoch; the transit is rounded to the nearest whole day
        // after a longitude shift, so the times bracket the solar noon closest to timeMillis.
        float daysSince2000 = (timeMillis - EPOCH_2000_MILLIS) / 8.64E07F;
        float meanAnomaly = 0.01720197F * daysSince2000 + 6.24006F;
        double anomaly = meanAnomaly;
        double trueAnomaly = Math.sin(anomaly) * 0.03341960161924362 + anomaly;
        trueAnomaly = Math.sin(2.0F * meanAnomaly) * 0.00034906598739326 + trueAnomaly;
        double solarLongitude = Math.sin(meanAnomaly * 3.0F) * 5.236000106378924e-06 + trueAnomaly
                + 1.796593063 + 3.141592653589793;
        double arcLongitude = -longitude / 360.0;
        double transit = Math.round(daysSince2000 - 0.0009F - arcLongitude) + 0.0009F + arcLongitude;
        transit = Math.sin(anomaly) * 0.0053 + transit;
        transit = Math.sin(2.0 * solarLongitude) * -0.0069 + transit;
        double declination = Math.asin(Math.sin(0.4092797040939331) * Math.sin(solarLongitude));
        double latitudeRadians = 0.01745329238474369 * latitude;
        double cosHourAngle = (Math.sin(-0.10471975803375244) - Math.sin(declination) * Math.sin(latitudeRadians))
                / (Math.cos(declination) * Math.cos(latitudeRadians));
        // A value at or above 1 means no horizon crossing with the sun down, at or below −1 means
        // no crossing with the sun up; both cases store −1 for the two times.
        if (cosHourAngle >= 1.0) {
            // the sun stays below the horizon all day
            polarState = 1;
        } else if (!(cosHourAngle <= -1.0)) {
            // The hour angle is a fraction of a day: 0.25 puts sunrise 6 h before transit and
            // sunset 6 h after.
            double hourAngle = (float) (Math.acos(cosHourAngle) / 6.283185307179586);
            sunsetMillis = Math.round((transit + hourAngle) * 8.64E07) + EPOCH_2000_MILLIS;
            sunriseMillis = Math.round((transit - hourAngle) * 8.64E07) + EPOCH_2000_MILLIS;
            // The sun counts as up only when timeMillis falls strictly between the computed
            // sunrise and sunset.
            if (sunriseMillis < timeMillis && sunsetMillis > timeMillis) {
                polarState = 0;
            } else {
                polarState = 1;
            }
            return;
        } else {
            // the sun stays above the horizon all day
            polarState = 0;
        }
        sunsetMillis = -1L;
        sunriseMillis = -1L;
    }

}
