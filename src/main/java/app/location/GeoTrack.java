/*
 * Computes haversine distance on a sphere of radius 6,371,000 m. Also holds public fix slots,
 * counters and a reason string, which have no logic of their own.
 */
package app.location;

public final class GeoTrack
{
	/**
	 * Great-circle (haversine) distance in meters between two fixes.
	 */
	public static double distance(LocationFix first, LocationFix second) {
		double deltaLatitude = Math.toRadians(second.latitude - first.latitude);
		double deltaLongitude = Math.toRadians(second.longitude - first.longitude);
		double h = Math.pow(Math.sin(deltaLatitude / 2d), 2d) + Math.cos(Math.toRadians(first.latitude))
				* Math.cos(Math.toRadians(second.latitude)) * Math.pow(Math.sin(deltaLongitude / 2d), 2d);
		// h is capped at 1 so rounding error can't push asin outside its domain.
		return 6_371_000d * 2d * Math.asin(Math.sqrt(Math.min(1d, h)));
	}

	public LocationFix gpsCandidate;

	public LocationFix lastGps;

	public LocationFix jumpCandidate;

	public String acceptReason;

	public int gpsCount;

	public int jumpCount;

	public LocationFix lastAccepted;
}
