/*
 * Holds a reverse-address query whose centre, radius and source are fixed, while the type filters
 * stay mutable. normalize prepares comma lists for those filters.
 */
package app.search;

import app.maps.support.LatLngPoint;

import java.util.LinkedHashSet;
import java.util.Locale;

/** Reverse-address query around a point. */
public final class SearchQuery {
    public final LatLngPoint center;
    public final float radiusMeters;
    public final String source;
    public String detailLevel;
    public String category;
    public String includeTypes;
    public String excludeTypes;

    public SearchQuery(LatLngPoint center, float radiusMeters, String source) {
        // Both ends are inclusive: 0 and 3000 pass and 3000.5 throws. NaN also passes, since both
        // comparisons are false.
        if (radiusMeters < 0F || radiusMeters > 3000F) {
            throw new IllegalArgumentException("Radius 0\u20133000 metres");
        }
        this.center = center;
        this.radiusMeters = radiusMeters;
        this.source = source;
    }

    /** Trims, lower-cases and de-duplicates a comma list; "" for none. */
    public static String normalize(String types) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        // LinkedHashSet keeps first-seen order, so " A, b ,a,," gives "a,b". A null types throws
        // NullPointerException here.
        for (String type : types.split(",")) {
            String value = type.trim().toLowerCase(Locale.ROOT);
            if (!value.isEmpty()) set.add(value);
        }
        return String.join(",", set);
    }
}
