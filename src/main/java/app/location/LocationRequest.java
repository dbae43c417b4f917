/*
 * Holds the options for one location request as public mutable fields with defaults, and `copy()`
 * validates them into a fresh instance. Interval, timeout and cache age go through the
 * range-checked setters, while best window, accuracy and location age are checked inline. Any
 * out-of-range value throws `IllegalArgumentException`, so a session never starts from an invalid
 * snapshot. In the copy, `singleUpdate` always ends up with `keepAlive` set.
 */
package app.location;

import java.util.Objects;

/** Location request options; {@link #copy()} returns a validated copy. */
public final class LocationRequest {
    public LocationPriority priority = LocationPriority.Hight_Accuracy;
    public boolean singleUpdate;
    public boolean keepAlive;
    public long intervalMs = 2000L;
    public long timeoutMs = 15000L;
    public long maxCacheAgeMs = 10000L;
    public boolean useLastLocation;
    public long bestWindowMs = 3000L;
    public boolean needAddress;
    /**
     * Infinity means no limit here: `copy()` rejects only NaN and values at or below zero, so the
     * default passes.
     */
    public float accuracyMeters = Float.POSITIVE_INFINITY;
    public long maxAgeMs = 10000L;
    public boolean fallbackEnabled = true;
    public boolean passiveAllowed = true;

    public boolean headingEnabled = false;

    public LocationRequest copy() {
        LocationRequest c = new LocationRequest();
        c.keepAlive = keepAlive;
        // `singleUpdate` is assigned again further down, and a true `singleUpdate` then forces
        // `keepAlive` on, whatever the original `keepAlive` was.
        if (!c.keepAlive) c.singleUpdate = false;
        c.setIntervalMs(intervalMs);
        c.setTimeoutMs(timeoutMs);
        c.fallbackEnabled = fallbackEnabled;
        c.passiveAllowed = passiveAllowed;
        c.headingEnabled = headingEnabled;
        LocationPriority value = priority;
        Objects.requireNonNull(value);
        c.priority = value;
        c.singleUpdate = singleUpdate;
        if (c.singleUpdate) c.keepAlive = true;
        c.useLastLocation = useLastLocation;
        c.setCacheAgeMs(maxCacheAgeMs);
        long window = bestWindowMs;
        // Bounds are inclusive: 1000 and 10000 pass, and 999 throws.
        if (window < 1000L || window > 10000L) {
            throw new IllegalArgumentException("Best window 1000\u201310000 ms");
        }
        c.bestWindowMs = window;
        c.needAddress = needAddress;
        float accuracy = accuracyMeters;
        if (Float.isNaN(accuracy) || accuracy <= 0f) {
            throw new IllegalArgumentException("Accuracy must be positive");
        }
        c.accuracyMeters = accuracy;
        long age = maxAgeMs;
        // Same inclusive rule: the default of 10000 passes, and 60001 throws.
        if (age < 1000L || age > 60000L) {
            throw new IllegalArgumentException("Location age 1000\u201360000 ms");
        }
        c.maxAgeMs = age;
        return c;
    }

    /**
     * Each setter throws before assigning, so a rejected value leaves the old one in place.
     */
    public void setTimeoutMs(long value) {
        if (value < 1000L || value > 120000L) {
            throw new IllegalArgumentException("Timeout 1000\u2013120000 ms");
        }
        timeoutMs = value;
    }

    public void setIntervalMs(long value) {
        if (value < 1000L || value > 3600000L) {
            throw new IllegalArgumentException("Interval 1000\u20133600000 ms");
        }
        intervalMs = value;
    }

    public void setCacheAgeMs(long value) {
        // Unlike the other durations, zero is allowed here.
        if (value < 0L || value > 60000L) {
            throw new IllegalArgumentException("Cache age 0\u201360000 ms");
        }
        maxCacheAgeMs = value;
    }
}
