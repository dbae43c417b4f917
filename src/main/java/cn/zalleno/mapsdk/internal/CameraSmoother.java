package cn.zalleno.mapsdk.internal;

/**
 * Per-frame low-pass filter of the follow camera's bearing (lastValue) and zoom (previousValue).
 * A NaN value or Long.MIN_VALUE time restarts from the values given to the next step.
 */
public final class CameraSmoother {
    public double lastValue;
    public double previousValue;
    public long lastTimestamp;

    /**
     * Moves toward the target with a 250 ms time constant; bearings take the short way round, so
     * 350 toward 10 passes through 0. Gaps are capped at 100 ms.
     */
    public SmoothedCamera step(double bearing, double zoom, double tilt, long nowMillis) {
        if (Double.isNaN(lastValue) || Double.isNaN(previousValue) || lastTimestamp == Long.MIN_VALUE
                || nowMillis < lastTimestamp) {
            lastValue = bearing;
            previousValue = zoom;
        } else {
            double factor = 1.0 - Math.exp(-Math.min(100L, nowMillis - lastTimestamp) / 250.0);
            double delta = (bearing - lastValue + 540.0) % 360.0 - 180.0;
            lastValue = ((lastValue + delta * factor) % 360.0 + 360.0) % 360.0;
            previousValue += (zoom - previousValue) * factor;
        }
        lastTimestamp = nowMillis;
        return new SmoothedCamera(lastValue, previousValue, tilt);
    }
}
