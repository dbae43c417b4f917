package app.map;

import app.maps.support.ApiException;

/**
 * Told when map data or configuration fails to load.
 */
public interface MapLoadListener {
    void onLoadError(ApiException error);
}
