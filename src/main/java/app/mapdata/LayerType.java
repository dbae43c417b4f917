/*
 * Selects whether a loader fetches region data or map features.
 */
package app.mapdata;

public enum LayerType {
    REGION,
    FEATURES;

    private LayerType() {
    }
}
