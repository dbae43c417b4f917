/*
 * Describes one tile request of a given kind and zoom: the cache key is zoom:kind:tileId, with
 * ":style2" appended only for the "details" kind, and intersects records whether the tile
 * overlapped the given bounds at construction.
 */
package app.mapdata;

public final class RoadItem {
    public final String cacheKey;
    public final ViewportState tile;
    public final String kind;
    public final int zoom;
    public boolean intersects;

    public RoadItem(
            ViewportState tile,
            String kind,
            int zoom,
            double[] bounds
    ) {
        this.tile = tile;
        this.kind = kind;
        this.zoom = zoom;
        this.cacheKey = zoom + ":" + kind + ":" + tile.id
                + (kind.equals("details") ? ":style2" : "");
        this.intersects = TileCache.intersects(tile.bounds, bounds);
    }
}
