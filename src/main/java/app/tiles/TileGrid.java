/*
 * Converts lon/lat boxes to Web-Mercator tile columns and rows clamped to the 2^zoom grid, and
 * back to degree boxes through ViewportState.bounds. cover checks a box's tile span, tilesFor and
 * sampleTiles build request and prefetch lists, and split with visitTiles walks the quadtree
 * toward zoom 22. Rows grow southward, so the north edge maps to the smaller row.
 */
package app.tiles;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import app.mapdata.TileCover;
import app.mapdata.ViewportState;

/** Web-Mercator tile grid maths on bounds {minLon, minLat, maxLon, maxLat}. */
public final class TileGrid {
    private TileGrid() {
    }

    /**
     * Longitude 180 would give column n, so the clamp keeps it at n-1; for example zoom 2, lon 0
     * gives floor(180/360*4) = 2.
     */
    public static int column(double lon, int zoom) {
        int n = 1 << zoom;
        return Math.max(0, Math.min(n - 1, (int) Math.floor((lon + 180.0) / 360.0 * n)));
    }

    public static int row(double lat, int zoom) {
        int n = 1 << zoom;
        // Clipping to the Mercator latitude limit keeps tan and 1/cos finite; for example lat 0 at
        // zoom 1 gives floor(0.5*2) = 1.
        double r = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat)));
        return Math.max(0, Math.min(n - 1, (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n)));
    }

    /** The tiles covering bounds at zoom; more than maxTilesPerSide in either direction is refused. */
    public static TileCover cover(double[] bounds, int zoom, int maxTilesPerSide) {
        TileCover cover = new TileCover(zoom, column(bounds[0], zoom), row(bounds[3], zoom),
                column(bounds[2], zoom), row(bounds[1], zoom));
        // Spans are inclusive: columns 3..5 are 3 tiles, which throws when maxTilesPerSide is 2.
        if (cover.maxX - cover.minX + 1 > maxTilesPerSide || cover.maxY - cover.minY + 1 > maxTilesPerSide)
            throw new IllegalArgumentException("Viewport too large for zoom " + zoom);
        return cover;
    }

    /** The cover's tiles, each carrying the zoom they are requested for. */
    public static List<ViewportState> tilesFor(TileCover cover, int focusZoom) {
        List<ViewportState> out = new ArrayList<>();
        for (ViewportState tile : cover.tiles()) out.add(new ViewportState(tile.x, tile.y, tile.zoom, focusZoom));
        return out;
    }

    public static List<ViewportState> tilesAtZoom(double[] bounds, int zoom) {
        return cover(bounds, zoom, Integer.MAX_VALUE).tiles();
    }

    /** Every step-th tile of the ring of neighbours around the given tiles, for prefetching. */
    public static List<ViewportState> sampleTiles(List<ViewportState> tiles, int step) {
        List<ViewportState> out = new ArrayList<>();
        if (tiles.isEmpty()) return out;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        HashSet<String> inside = new HashSet<>();
        for (ViewportState t : tiles) {
            minX = Math.min(minX, t.x); maxX = Math.max(maxX, t.x);
            minY = Math.min(minY, t.y); maxY = Math.max(maxY, t.y);
            inside.add(t.key);
        }
        ViewportState first = tiles.get(0);
        // Zoom and the zoomLevel given to every sample come from the first tile, so all tiles
        // should share one zoom.
        int n = 1 << first.zoom, index = 0;
        for (int y = minY - 1; y <= maxY + 1; y++)
            for (int x = minX - 1; x <= maxX + 1; x++) {
                if (x < 0 || y < 0 || x >= n || y >= n) continue;
                ViewportState tile = new ViewportState(x, y, first.zoom, first.zoomLevel);
                // Every cell of the grown rectangle that is not in tiles, including gaps, advances
                // index, and step must be positive. One tile has 8 neighbours, of which step 2
                // keeps 4.
                if (!inside.contains(tile.key) && index++ % step == 0) out.add(tile);
            }
        return out;
    }

    /** The four tiles of the next zoom inside tile. */
    public static List<ViewportState> split(ViewportState tile) {
        List<ViewportState> out = new ArrayList<>();
        // North-west child first: tile (3,5) gives (6,10), (7,10), (6,11), (7,11), each keeping
        // zoomLevel.
        for (int dy = 0; dy < 2; dy++)
            for (int dx = 0; dx < 2; dx++)
                out.add(new ViewportState(tile.x * 2 + dx, tile.y * 2 + dy, tile.zoom + 1, tile.zoomLevel));
        return out;
    }

    /** bounds grown outward to the tile edges of zoom. */
    public static double[] expandBounds(double[] bounds, int zoom) {
        // Min lon/lat come from the tile under the south-west corner, and max lon/lat from the
        // tile under the north-east corner.
        double[] low = new ViewportState(column(bounds[0], zoom), row(bounds[1], zoom), zoom, zoom).bounds;
        double[] high = new ViewportState(column(bounds[2], zoom), row(bounds[3], zoom), zoom, zoom).bounds;
        return new double[] { low[0], low[1], high[2], high[3] };
    }

    /** bounds grown by margin tiles of zoom on every side. */
    public static double[] padBounds(double[] bounds, int margin, int zoom) {
        // margin 1 at zoom 10 gives dx = 360/1024 ≈ 0.352°. dy shrinks that by the cosine of the
        // mid latitude, and the edges then clip to ±180 and ±85.
        double dx = margin * 360.0 / (1 << zoom);
        double dy = dx * Math.cos(Math.toRadians((bounds[1] + bounds[3]) * 0.5));
        return new double[] { Math.max(-180.0, bounds[0] - dx), Math.max(-85.0, bounds[1] - dy),
                Math.min(180.0, bounds[2] + dx), Math.min(85.0, bounds[3] + dy) };
    }

    /**
     * Hands tile to sink, or, when filter marks it as split, its children inside frame, down to
     * zoom 22.
     */
    public static void visitTiles(ViewportState tile, TileCover frame, Predicate filter, Consumer sink) {
        if (tile.zoom < 22 && filter.test(tile)) {
            double[] f = frameBounds(frame);
            // Only children whose box meets the frame's box, edges included, are visited; the rest
            // are neither sunk nor split.
            for (ViewportState child : split(tile))
                if (child.bounds[0] <= f[2] && child.bounds[2] >= f[0] && child.bounds[1] <= f[3] && child.bounds[3] >= f[1])
                    visitTiles(child, frame, filter, sink);
        } else {
            sink.accept(tile);
        }
    }

    static double[] frameBounds(TileCover frame) {
        // minX with maxY is the frame's south-west tile, and maxX with minY its north-east tile.
        double[] low = new ViewportState(frame.minX, frame.maxY, frame.zoom, frame.zoom).bounds;
        double[] high = new ViewportState(frame.maxX, frame.minY, frame.zoom, frame.zoom).bounds;
        return new double[] { low[0], low[1], high[2], high[3] };
    }
}
