/*
 * Holds one directed edge between two node ids, with its cost weight, travel duration, geometry
 * points and road class. The references are final, but points is the caller's own ArrayList, so
 * changes the caller makes to that list show through here.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.ArrayList;

/** A directed edge of the offline road graph; the reverse twin has id ^ 1. */
public final class RoadEdge {
    public final long id;
    public final long fromNode;
    public final long toNode;
    public final double weight;
    public final double duration;
    public final ArrayList<ZallenoLatLng> points;
    public final String roadClass;

    public RoadEdge(long id, long fromNode, long toNode, double weight, double duration,
            ArrayList<ZallenoLatLng> points, String roadClass) {
        this.id = id;
        this.fromNode = fromNode;
        this.toNode = toNode;
        this.weight = weight;
        this.duration = duration;
        this.points = points;
        this.roadClass = roadClass;
    }
}
