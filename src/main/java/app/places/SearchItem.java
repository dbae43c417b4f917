/*
 * Immutable pair of a result's display title and its map coordinate, both set once at
 * construction.
 */
package app.places;

import app.map.model.GeoPoint;

/** One place search result. */
public final class SearchItem {
    public final String title;
    public final GeoPoint coordinate;

    public SearchItem(String title, GeoPoint coordinate) {
        this.title = title;
        this.coordinate = coordinate;
    }
}
