/*
 * Reads the route geometry once, filling a point list, a longitude-first corridor and running
 * extremes, and hands all three to the main thread in a single post; nothing is posted if the
 * thread is interrupted midway.
 */
package ui;

import app.delivery.ui.OfflineSaveTask;
import app.map.model.GeoPoint;
import app.mapdata.DetailCorridor;
import app.routing.RouteEngine;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Kind 0: off the main thread, turns a route into its line points, detail corridor and bounds, then
 * posts them to the activity as OfflineSaveTask kind 0 tagged with the route revision.
 */
public final class RouteCallable implements Callable<Object> {
    public final DeliveryNavigationActivity activity;
    public final ZallenoRoute route;
    public final long revision;
    public final int kind;

    public RouteCallable(DeliveryNavigationActivity activity, ZallenoRoute route, long revision, int kind) {
        this.activity = activity;
        this.route = route;
        this.revision = revision;
        this.kind = kind;
    }

    @Override
    public Object call() {
        ArrayList<GeoPoint> points = new ArrayList<>();
        DetailCorridor corridor = new DetailCorridor();
        // Extremes start inverted so the first point sets all four; a one-point route yields a box
        // with south equal to north.
        double south = 90.0, west = 180.0, north = -90.0, east = -180.0;
        for (ZallenoLatLng point : route.getGeometry()) {
            // Checked per point so a cancelled job returns without posting partial data.
            if (Thread.currentThread().isInterrupted()) return null;
            points.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
            // Corridor entries are longitude then latitude, the reverse of GeoPoint.
            corridor.points.add(new double[] { point.getLongitude(), point.getLatitude() });
            south = Math.min(south, point.getLatitude());
            north = Math.max(north, point.getLatitude());
            west = Math.min(west, point.getLongitude());
            east = Math.max(east, point.getLongitude());
        }
        // An empty geometry posts null bounds instead of the inverted 90/-90 box.
        RouteEngine bounds = points.isEmpty() ? null
                : new RouteEngine(new GeoPoint(south, west), new GeoPoint(north, east));
        activity.mainHandler.post(new OfflineSaveTask(activity, revision, corridor, points, bounds));
        return null;
    }
}
