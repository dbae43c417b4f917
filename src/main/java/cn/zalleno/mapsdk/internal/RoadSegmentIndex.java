/*
 * Builds a spatial lookup over the segments of roads that allow cars. Each segment is filed under
 * every 0.001-degree grid cell its bounding box covers, or kept in a separate list when that box
 * spans more than 100 cells. While scanning, it records which road ids share a point rounded to
 * six decimals and turns that into linkedRoads. Interruption stops the build with
 * CancellationException, and more than 500,000 segments stop it with IllegalArgumentException.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

public final class RoadSegmentIndex {
    public long lastRoadId = Long.MIN_VALUE;
    /**
     * Maps each road id to the set of ids that share at least one rounded point with it, including
     * its own id. Roads with no shared point have no entry.
     */
    public final HashMap linkedRoads;
    /**
     * Keys are "x:y" cell indices from toGridIndex of longitude and latitude; values are lists of
     * RoadSegment.
     */
    public final HashMap gridCells;
    public int segmentCount;
    /**
     * Segments whose bounding box covers more than 100 cells, stored once here instead of in each
     * cell.
     */
    public final ArrayList longSegments;
    public RoadSnap activeIndex;
    public long lastQueryMillis;

    public RoadSegmentIndex(ArrayList list) {
        super();
        this.gridCells = new HashMap();
        this.longSegments = new ArrayList();
        this.linkedRoads = new HashMap();
        // road ids sharing each rounded point
        HashMap pointToRoads = new HashMap();
        int segmentsProcessed = 0;

        for (ZallenoRoad target : (ArrayList<ZallenoRoad>) list) {
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }

            if (!target.allowsCars()) continue;

            for (ZallenoLatLng point : target.getPoints()) {
                // Rounding to 1e-6 degrees makes points on different roads match when they agree
                // to six decimals.
                String key_ = Math.round(point.getLatitude() * 1.0E6) + ":" + Math.round(point.getLongitude() * 1.0E6);
                ((Set) pointToRoads.computeIfAbsent(key_, key -> new HashSet())).add(target.getId());
            }
            int i = 1;
            while (i < target.getPoints().size()) {
                // Interruption is checked only at every 256th point index inside a road.
                if ((i & 0xFF) == 0 && Thread.currentThread().isInterrupted()) {
                    throw new CancellationException();
                }
                ++segmentsProcessed;
                // The count runs across all roads, so the cap applies to the total, not to one
                // road.
                if (segmentsProcessed > 500_000) {
                    throw new IllegalArgumentException("Too many matching segments");
                }
                RoadSegment segment = new RoadSegment(target,
                        (ZallenoLatLng) target.getPoints().get(i - 1),
                        (ZallenoLatLng) target.getPoints().get(i));
                int startX = RoadSegmentIndex.toGridIndex(Math.min(segment.startPoint.getLongitude(), segment.endPoint.getLongitude()));
                int endX = RoadSegmentIndex.toGridIndex(Math.max(segment.startPoint.getLongitude(), segment.endPoint.getLongitude()));
                int startY = RoadSegmentIndex.toGridIndex(Math.min(segment.startPoint.getLatitude(), segment.endPoint.getLatitude()));
                int endY = RoadSegmentIndex.toGridIndex(Math.max(segment.startPoint.getLatitude(), segment.endPoint.getLatitude()));
                // Example: longitudes 116.3999 to 116.4021 give columns 116399..116402, which is 4
                // columns; with 1 row that is 4 cells, under the limit. The long product avoids
                // int overflow for very large spans.
                long cellSpan = (long) (endX - startX + 1) * (endY - startY + 1);
                if (cellSpan > 100L) {
                    this.longSegments.add(segment);
                } else {
                    int opX = startX;
                    while (opX <= endX) {
                        int opY = startY;
                        while (opY <= endY) {
                            ((List) this.gridCells.computeIfAbsent(opX + ":" + opY, key -> new ArrayList())).add(segment);
                            ++opY;
                        }
                        ++opX;
                    }
                }
                ++i;
            }
        }

        for (Object roadsForPoint_ : pointToRoads.values()) {
            Set set_ = (Set) roadsForPoint_;
            // A point used by only one road adds no links.
            if (set_.size() <= 1) continue;

            for (Long roadId : (Set<Long>) set_) {
                Set linkedRoadsForRoad = (Set) this.linkedRoads.computeIfAbsent(roadId, key -> new HashSet());

                linkedRoadsForRoad.addAll(set_);
            }
        }
    }

    /**
     * Floor keeps negative coordinates in the correct cell: -0.0005 becomes -0.5 and maps to -1,
     * where a cast would give 0.
     */
    public static int toGridIndex(double value) {
        return (int) Math.floor(value * 1000.0);
    }
}
