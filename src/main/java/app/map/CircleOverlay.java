/*
 * Draws a circle on the map as two annotations: a filled polygon with no edge and a separate
 * polyline for the outline. The constructor computes a closed ring of 97 points on a spherical
 * earth. It adds the polygon to the controller's shapes list and creates the outline through the
 * controller. dispose removes both annotations at most once, on the main thread, and drops this
 * overlay from the controller's accuracy overlays.
 */
package app.map;

import java.util.Objects;

import app.map.model.AccuracyCircleOptions;
import app.map.model.GeoPoint;
import app.map.model.PolylineRequest;

import java.util.ArrayList;

import org.maplibre.android.annotations.Polygon;
import org.maplibre.android.annotations.PolygonOptions;

public final class CircleOverlay {
    public final MapController map;
    public final PolygonWrapper polygon;
    public final PolylineWrapper shape;
    /**
     * Set by the first dispose, so later calls return before removing anything.
     */
    public boolean disposed;

    public CircleOverlay(MapController owner, AccuracyCircleOptions request) {
        map = owner;
        GeoPoint center = request.center;
        Objects.requireNonNull(center);
        double radius = request.radius;
        // Zero and negative radii are rejected before any point is computed.
        if (radius <= 0) {
            throw new IllegalArgumentException("Circle radius required");
        }
        ArrayList<GeoPoint> outline = new ArrayList<>();
        double fullTurn = Math.PI * 2;
        double lat = Math.toRadians(center.latitude);
        double lng = Math.toRadians(center.longitude);
        // Destination points around the center on a spherical earth; the last point closes the ring.
        for (int i = 0; i <= 96; i++) {
            // i % 96 sends the last step back to angle 0, so point 96 equals point 0 and the ring
            // closes; i = 24 gives a quarter turn, PI/2.
            double angle = i % 96 * fullTurn / 96;
            // Angular distance in radians on the sphere: a radius of 637.1 m gives 0.0001.
            double ratio = radius / 6371000.0;
            double latitude = Math.asin(Math.sin(lat) * Math.cos(ratio) + Math.cos(lat) * Math.sin(ratio) * Math.cos(angle));
            double longitude = lng + Math.atan2(Math.sin(angle) * Math.sin(ratio) * Math.cos(lat), Math.cos(ratio) - Math.sin(lat) * Math.sin(latitude));
            // Wraps longitude into [-180, 180): 190 degrees becomes (730 % 360) - 180 = -170.
            outline.add(new GeoPoint(Math.toDegrees(latitude), ((Math.toDegrees(longitude) + 540) % 360) - 180));
        }
        ArrayList<GeoPoint> ring = new ArrayList<>();
        for (GeoPoint item : outline) {
            ring.add(item);
        }
        int fill = request.fillColor;
        // The polygon is added only after the main-thread check, because map annotations are
        // changed here.
        owner.checkMainThread();
        if (new ArrayList<>(ring).size() < 3) {
            throw new IllegalArgumentException("Polygon needs three points");
        }
        // A stroke color of 0 hides the polygon edge; the visible border comes from the polyline
        // added below.
        PolygonOptions options = new PolygonOptions().addAll(MapController.toLatLngList(new ArrayList<>(ring))).fillColor(fill).strokeColor(0);
        Polygon shape = owner.map.addPolygon(options);
        PolygonWrapper handle = new PolygonWrapper(owner, shape);
        owner.shapes.add(handle);
        polygon = handle;
        PolylineRequest border = new PolylineRequest();
        border.setPoints(outline);
        float width = request.strokeWidth;
        // A zero width makes the border color 0, and the width is floored at 0.1, so the polyline
        // request never gets a width of zero.
        border.color = width == 0 ? 0 : request.strokeColor;
        border.width(Math.max(0.1f, width));
        PolylineWrapper stroke = owner.addPolyline(border);
        this.shape = stroke;
    }

    public final void dispose() {
        MapController owner = map;
        owner.checkMainThread();
        if (disposed) {
            return;
        }
        disposed = true;
        polygon.remove();
        shape.remove();
        owner.accuracyOverlays.remove(this);
    }
}
