/*
 * Holds one progress sample: the SDK progress, the fix point, destination side and road snap. Two
 * flags are derived once from those inputs in the constructor. Every field except route is final.
 */
package app.navigation;

import app.navigation2.RouteRequest;

import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.internal.DestinationSide;
import cn.zalleno.mapsdk.internal.GeoPoint;
import cn.zalleno.mapsdk.internal.RoadSnap;

/** One navigation progress sample. */
public final class ProgressSnapshot {
    public final ZallenoNavigationProgress progress;
    public final GeoPoint point;
    public final DestinationSide side;
    public final boolean headingConfirmed;
    /** True from the tracker when an off-route reroute is due. */
    public final boolean rerouteRequested;
    public final RoadSnap guidance;
    /** The fix's reliability. */
    public final boolean valid;
    public final boolean onRoute;
    /**
     * This is the only mutable field. The constructor leaves it null, so it is set after
     * construction.
     */
    public RouteRequest route;

    public ProgressSnapshot(ZallenoNavigationProgress progress, GeoPoint fix, DestinationSide side, boolean headingConfirmed, boolean rerouteRequested, RoadSnap snap) {
        this.progress = progress;
        this.point = fix;
        this.side = side;
        this.headingConfirmed = headingConfirmed;
        this.rerouteRequested = rerouteRequested;
        this.guidance = snap;
        // Reading fix.reliable and progress.isOffRoute() means a null fix or progress throws
        // NullPointerException here.
        this.valid = fix.reliable;
        // Frozen when the snapshot is built: a later change in the progress object does not update
        // it.
        this.onRoute = !progress.isOffRoute();
    }

    public double speedMps() {
        return point.speed;
    }
}
