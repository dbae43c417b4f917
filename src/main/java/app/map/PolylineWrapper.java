/*
 * Pairs a MapLibre polyline annotation with its controller so remove() can detach it from the map
 * and from the controller's polylineHandles after a main-thread check.
 */
package app.map;

public final class PolylineWrapper {
    public final MapController ma;
    public final org.maplibre.android.annotations.Polyline maplibrePolyline;
    public boolean removed;

    public PolylineWrapper(MapController ma, org.maplibre.android.annotations.Polyline maplibrePolyline) {
        this.ma = ma;
        this.maplibrePolyline = maplibrePolyline;
        maplibrePolyline.getColor();
    }

    public final void remove() {
        ma.checkMainThread();
        // Later calls return here, so the removal runs only once.
        if (removed) return;
        removed = true;
        ma.map.removePolyline(maplibrePolyline);
        ma.polylineHandles.remove(this);
    }
}
