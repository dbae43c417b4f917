/*
 * The sample constructor rejects invalid coordinates, accuracy, time, speed or bearing by
 * throwing. The error constructor builds a fix that would fail those checks, so errorCode alone
 * tells the two apart. copyWithSource re-runs the sample constructor, then carries the mutable
 * tags across while replacing sourceInfo and state.
 */
package app.location;

import app.search.SearchSnapshot;

/**
 * A single location reading, or an error result when {@code errorCode} is nonzero.
 */
public final class LocationFix {
    public final int errorCode;
    public final String errorMessage;
    public final double latitude, longitude;
    public final float accuracy, speed, bearing;

    public final long timeMillis;

    public final boolean hasSpeed, hasBearing;
    public float bearingAccuracy, speedAccuracy;

    /**
     * These defaults apply to every fix built directly. copyWithSource keeps source but overwrites
     * state.
     */
    public String source = "external", state = "disabled";

    public SearchSnapshot sourceInfo;
    public boolean valid = true;
    /** Set by PlatformSource.fromLocation: platform provider, receipt clock, mock flag. */
    public String provider;
    public long elapsedRealtimeMs;
    public boolean mock;

    public LocationFix(double latitude, double longitude, float accuracy,
                       Float speedMetersPerSecond, Float bearingDegrees, long timeMillis,
                       float speedAccuracyMetersPerSecond, float bearingAccuracyDegrees) {
        // Latitude must lie in [-90, 90] and longitude in [-180, 180]. Accuracy must be finite and
        // non-negative, and time must be positive. Any violation throws instead of producing a
        // fix.
        if (Double.isNaN(latitude) || Double.isInfinite(latitude) || Double.isNaN(longitude)
                || Double.isInfinite(longitude) || Math.abs(latitude) > 90d || Math.abs(longitude) > 180d
                || Float.isNaN(accuracy) || Float.isInfinite(accuracy) || accuracy < 0f || timeMillis <= 0L) {
            throw new IllegalArgumentException("Invalid location sample");
        }
        if (speedMetersPerSecond != null && (Float.isNaN(speedMetersPerSecond) || Float.isInfinite(speedMetersPerSecond) || speedMetersPerSecond < 0f)) {
            throw new IllegalArgumentException("Invalid speed");
        }
        // The bearing range is [0, 360), so 360 itself is rejected.
        if (bearingDegrees != null && (Float.isNaN(bearingDegrees) || Float.isInfinite(bearingDegrees) || bearingDegrees < 0f || bearingDegrees >= 360f)) {
            throw new IllegalArgumentException("Invalid bearing");
        }
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        // A missing speed or bearing is stored as 0 with hasSpeed or hasBearing false. Readers
        // must check the flag before trusting the value.
        speed = speedMetersPerSecond == null ? 0f : speedMetersPerSecond;
        bearing = bearingDegrees == null ? 0f : bearingDegrees;
        hasSpeed = speedMetersPerSecond != null;
        hasBearing = bearingDegrees != null;
        this.timeMillis = timeMillis;
        errorCode = 0;
        errorMessage = "";
        // Bad accuracy estimates don't throw. Negative or non-finite values become NaN, meaning
        // unknown.
        this.speedAccuracy = Float.isInfinite(speedAccuracyMetersPerSecond) ||
                Float.isNaN(speedAccuracyMetersPerSecond) || speedAccuracyMetersPerSecond < 0f
                ? Float.NaN
                : speedAccuracyMetersPerSecond;
        this.bearingAccuracy = Float.isInfinite(bearingAccuracyDegrees) ||
                Float.isNaN(bearingAccuracyDegrees) || bearingAccuracyDegrees < 0f
                ? Float.NaN
                : bearingAccuracyDegrees;
    }

    /**
     * Static factory method for creating error responses.
     */
	public static LocationFix error(int errorCode, String errorMessage) {
		// Code 0 would make the result look like a valid sample, so only positive codes are
		// accepted.
		if (errorCode <= 0) {
			throw new IllegalArgumentException("Nonzero error code required");
		}
		return new LocationFix(errorCode, errorMessage);
	}

    /**
     * Creates a copy of this fix with source information attached.
     *
     * @param sourceInfo the search source information
     * @param state the current state
     * @return a new LocationFix with source attached
     */
	public LocationFix copyWithSource(SearchSnapshot sourceInfo, String state) {
		// Error fixes are returned unchanged rather than copied, so the given sourceInfo and state
		// are dropped for them.
		if (errorCode != 0) {
			return this;
		}
		LocationFix copy = new LocationFix(latitude, longitude, accuracy,
		hasSpeed ? Float.valueOf(speed) : null,
		hasBearing ? Float.valueOf(bearing) : null,
		timeMillis,
		speedAccuracy,
		bearingAccuracy);
		// A null source becomes "unknown" on the copy.
		copy.source = source == null ? "unknown" : source;
		copy.valid = valid;
		copy.provider = provider;
		copy.elapsedRealtimeMs = elapsedRealtimeMs;
		copy.mock = mock;
		copy.sourceInfo = sourceInfo;
		copy.state = state;
		return copy;
	}

    /**
     * Constructor for error fixes.
     */
    public LocationFix(int errorCode, String errorMessage) {
		// NaN coordinates and time 0 keep an error fix from passing for a sample. The speed and
		// bearing flags are false.
		speedAccuracy = bearingAccuracy = Float.NaN;
		latitude = longitude = Double.NaN;
		bearing = speed = accuracy = 0f;
		hasBearing = hasSpeed = false;
		timeMillis = 0L;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}
