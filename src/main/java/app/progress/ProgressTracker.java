package app.progress;

/** Speed stability of the vehicle (-1 times mean none), used to pick the routing priority. */
public final class ProgressTracker {
    public long lastUpdateMillis;
    public long stableSinceMillis;
    public long lastFixMillis;
    public double averageSpeed;

    public void reset() {
        lastUpdateMillis = -1L;
        stableSinceMillis = -1L;
        lastFixMillis = -1L;
        averageSpeed = 0.0;
    }
}
