package app.navigation;

import app.navigation2.RouteRequest;

import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.internal.DestinationSide;
import cn.zalleno.mapsdk.internal.GeoPoint;
import cn.zalleno.mapsdk.internal.RoadSnap;

/** One navigation progress sample; callers read each slot under several names. */
public final class ProgressSnapshot {
    public final ZallenoNavigationProgress progress;
    public final GeoPoint gps, point, location, snap;
    public final DestinationSide side, maneuver;
    public final boolean headingConfirmed, directionConfirmed, matched;
    /** True from the tracker when an off-route reroute is due. */
    public final boolean rerouteRequested;
    public final RoadSnap guidance, stage;
    public final boolean valid, reliable, arrivalFlag, live;
    public final boolean onTrack, onRoute, tracking;
    public RouteRequest route;

    public ProgressSnapshot(ZallenoNavigationProgress progress, GeoPoint fix, DestinationSide side, boolean headingConfirmed, boolean rerouteRequested, RoadSnap snap) {
        this.progress = progress;
        this.gps = this.point = this.location = this.snap = fix;
        this.side = this.maneuver = side;
        this.headingConfirmed = this.directionConfirmed = this.matched = headingConfirmed;
        this.rerouteRequested = rerouteRequested;
        this.guidance = this.stage = snap;
        this.valid = this.reliable = this.arrivalFlag = this.live = fix.reliable;
        this.onTrack = this.onRoute = this.tracking = !progress.isOffRoute();
    }

    public double speedMps() {
        return gps.speed;
    }

    public double speedMetersPerSecond() {
        return gps.speed;
    }
}
