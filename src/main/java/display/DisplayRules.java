package display;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * Display rules for map features. The size rule is the one FeatureCollectionTask uses for building
 * footprints: a feature shows from the zoom at which its size spans 5 pixels of 512-pixel tiles.
 */
public final class DisplayRules {
    /** Style keys the rules read; none are bundled. */
    public static final Set<String> styleKeys = Collections.emptySet();

    /** Zoom at which {@code meters} spans 5 pixels at this latitude (clamped to ±80°). */
    public static double zoomForMeters(double meters, double latitude) {
        return Math.log(Math.cos(Math.toRadians(Math.max(-80.0, Math.min(80.0, latitude)))) * 78271.517 * 5.0 / meters) / Math.log(2.0);
    }

    /** No rule matches without bundled style keys, so callers build the legacy profile. */
    public static DisplayProfile resolveProfile(HashMap props) {
        return null;
    }

    public static double readDouble(HashMap map, String key, double fallback) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
