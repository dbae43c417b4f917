/*
 * Computes retry delays for one expected code. nextBackoffMillis returns -1 when the code does not
 * match, the label is empty, or retries are suppressed. Otherwise it clears the pause and pending
 * flags and lengthens the delay on each attempt.
 */
package cn.zalleno.mapsdk.internal;

public final class BackoffController {
    public String label = "";
    public boolean paused;
    public boolean suppressed;
    public int expectedCode;
    public int attemptCount;
    public boolean retryPending;

    public final boolean matchesCode(int code) {
        return code == this.expectedCode && !this.label.isEmpty();
    }

    public final long nextBackoffMillis(int code) {
        if (!this.matchesCode(code) || this.suppressed) {
            return -1L;
        }
        this.retryPending = false;
        this.paused = false;
        // The exponent is attemptCount clamped to 0..5, and the count is post-incremented. Delays
        // therefore run 10 s, 20 s, 40 s, 80 s, 160 s, and then 300 s, because 10000 shifted left
        // by 5 is 320000, which the cap lowers to 300000.
        int exponent = Math.max(0, Math.min(5, this.attemptCount++));
        return Math.min(300_000L, 10_000L << exponent);
    }
}
