/*
 * Describes an inclusive rectangle of tile columns and rows at one zoom and expands it into one
 * ViewportState per tile.
 */
package app.mapdata;

import java.util.ArrayList;

/** The tiles of one zoom covering a bounding box: columns minX..maxX, rows minY..maxY. */
public final class TileCover {
    public final int zoom;
    public final int minX;
    public final int minY;
    public final int maxX;
    public final int maxY;

    public TileCover(int zoom, int minX, int minY, int maxX, int maxY) {
        this.zoom = zoom;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Null is never the same cover; otherwise all five fields must match.
     */
    public boolean sameAs(TileCover other) {
        return other != null && other.zoom == zoom && other.minX == minX && other.minY == minY
                && other.maxX == maxX && other.maxY == maxY;
    }

    public ArrayList<ViewportState> tiles() {
        ArrayList<ViewportState> out = new ArrayList<>();
        // Rows outer, columns inner, both bounds inclusive: zoom 3, columns 1..2, rows 4..5 gives
        // 3/1/4, 3/2/4, 3/1/5, 3/2/5; min above max gives an empty list.
        for (int y = minY; y <= maxY; y++)
            for (int x = minX; x <= maxX; x++) out.add(new ViewportState(x, y, zoom, zoom));
        return out;
    }
}
