package app.navigation2;

/** A 0.01-degree corridor cell: x = floor(lng / 0.01), y = floor(lat / 0.01). */
public final class TileKey {
    public final int x;
    public final int y;

    public TileKey(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** "x_y", also the cell's file name. */
    public String key() {
        return x + "_" + y;
    }
}
