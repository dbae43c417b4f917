package app.mapdata;

/** One Web-Mercator tile of the quadtree grid; bounds are {minLon, minLat, maxLon, maxLat}. */
public final class ViewportState {
    public final int x;
    public final int y;
    public final int zoom;
    /** Unique over all zooms, used in cache keys "zoom:kind:id". */
    public final long id;
    public final String key;
    public final double[] bounds;
    /** bounds as the "minLon,minLat,maxLon,maxLat" request parameter. */
    public final String bbox;
    public final double zoomLevel;

    public ViewportState(int x, int y, int zoom, double zoomLevel) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.zoomLevel = zoomLevel;
        this.id = ((long) zoom << 56) | ((long) x << 28) | y;
        this.key = zoom + "/" + x + "/" + y;
        double n = 1 << zoom;
        this.bounds = new double[] { x / n * 360.0 - 180.0, latitude(y + 1, n), (x + 1) / n * 360.0 - 180.0, latitude(y, n) };
        this.bbox = bounds[0] + "," + bounds[1] + "," + bounds[2] + "," + bounds[3];
    }

    static double latitude(int y, double n) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
    }

    /** Road tile zoom bucket: 16 and above give 16, 14..15 give 14, below that the zoom itself. */
    public static int roadZoom(int viewZoom) {
        return viewZoom >= 16 ? 16 : (viewZoom >= 14 ? 14 : viewZoom);
    }
}
