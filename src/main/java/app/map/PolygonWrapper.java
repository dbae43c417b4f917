/*
 * Pairs a MapLibre polygon annotation with its controller so remove() can detach it from the map
 * and from the controller's shapes collection after a main-thread check.
 */
package app.map;

public final class PolygonWrapper {
    public final MapController ma;
    public final org.maplibre.android.annotations.Polygon maplibrePolygon;
    public boolean removed;

    public PolygonWrapper(MapController ma, org.maplibre.android.annotations.Polygon maplibrePolygon) {
        this.ma = ma;
        this.maplibrePolygon = maplibrePolygon;
        maplibrePolygon.getFillColor();
        maplibrePolygon.getStrokeColor();
    }

    public final void remove() {
        ma.checkMainThread();
        // Later calls return here, so the removal runs only once.
        if (removed) return;
        removed = true;
        ma.map.removePolygon(maplibrePolygon);
        ma.shapes.remove(this);
    }
}
