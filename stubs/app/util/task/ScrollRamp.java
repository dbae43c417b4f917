// Stand-in for androidx.core.widget.AutoScrollHelper.ClampedScroller (ramp value over time).
package app.util.task;

public class ScrollRamp {
    public int rampUpDuration = 500;
    public int rampDownDuration = 500;
    public long startTime = Long.MIN_VALUE;
    public long stopTime = -1L;
    public long lastDeltaTime;
    public float stopValue;
    public float velocity;

    public float valueAt(long time) {
        if (time < startTime) {
            return 0.0f;
        }
        if (stopTime < 0 || time < stopTime) {
            return 0.5f * Math.max(0.0f, Math.min(1.0f, (time - startTime) / (float) rampUpDuration));
        }
        return (1.0f - stopValue) + stopValue * Math.max(0.0f, Math.min(1.0f, (time - stopTime) / (float) rampDownDuration));
    }
}
