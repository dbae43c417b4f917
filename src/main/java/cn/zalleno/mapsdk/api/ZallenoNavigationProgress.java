/*
 * Immutable snapshot of navigation progress: the current location, remaining distance and time,
 * and the next instruction with the distance to it. It also carries off-route, approaching-start
 * and arrival flags plus a maneuver index. The six-argument constructor delegates with both extra
 * flags false and maneuverIndex -1.
 */
package cn.zalleno.mapsdk.api;

public final class ZallenoNavigationProgress {
    private final ZallenoLatLng location;
    private final double remainingMeters;
    /**
     * Whole seconds, while the remaining distance is a double in metres.
     */
    private final long remainingSeconds;
    private final String instruction;
    private final double distanceToManeuverMeters;
    private final boolean offRoute;
    private final boolean approachingStart;
    private final boolean arrived;
    /**
     * -1 when no maneuver index was supplied, as the short constructor sets it, so a negative
     * value must not be used as a list index.
     */
    private final int maneuverIndex;

    public ZallenoNavigationProgress(ZallenoLatLng location, double remainingMeters, long remainingSeconds,
            String instruction, double distanceToManeuverMeters, boolean offRoute) {
        this(location, remainingMeters, remainingSeconds, instruction, distanceToManeuverMeters, offRoute,
                false, false, -1);
    }

    public ZallenoNavigationProgress(ZallenoLatLng location, double remainingMeters, long remainingSeconds,
            String instruction, double distanceToManeuverMeters, boolean offRoute, boolean approachingStart,
            boolean arrived, int maneuverIndex) {
        this.location = location;
        this.remainingMeters = remainingMeters;
        this.remainingSeconds = remainingSeconds;
        this.instruction = instruction;
        this.distanceToManeuverMeters = distanceToManeuverMeters;
        this.offRoute = offRoute;
        this.approachingStart = approachingStart;
        this.arrived = arrived;
        this.maneuverIndex = maneuverIndex;
    }

    public ZallenoLatLng getLocation() { return location; }

    public double getRemainingMeters() { return remainingMeters; }

    public long getRemainingSeconds() { return remainingSeconds; }

    public String getInstruction() { return instruction; }

    public double getDistanceToManeuverMeters() { return distanceToManeuverMeters; }

    public boolean isOffRoute() { return offRoute; }

    public boolean isApproachingStart() { return approachingStart; }

    public boolean hasArrived() { return arrived; }

    public int getManeuverIndex() { return maneuverIndex; }
}
