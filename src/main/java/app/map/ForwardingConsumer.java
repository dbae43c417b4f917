/*
 * Sends one value to a target, with kind choosing how. Kind 0 reports an exception to the view's
 * load listener as an ApiException. Kind 1 posts a Runnable to a Handler, and kind 2 posts one to
 * the MapView for its next animation frame. Kind 3 appends a String to a list. Any other kind
 * stores a viewport fix as a road tile in the offline cache. target and value must have the types
 * their kind expects, or accept throws ClassCastException.
 */
package app.map;

import android.os.Handler;

import app.maps.support.ApiException;
import app.mapdata.ViewportState;
import app.mapdata.OfflineRoadCache;
import app.ui.MapErrorCallback;

import java.util.List;
import java.util.function.Consumer;

import org.maplibre.android.maps.MapView;

public final class ForwardingConsumer implements Consumer<Object> {
    public final Object target;
    public final int kind;

    public ForwardingConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object value) {
        switch (kind) {
            case 0:
                Exception error = (Exception) value;
                MapLoadListener mapLoadListener = ((MapContainerView) target).mapLoadListener;
                if (mapLoadListener != null) {
                    // The load listener is cast to MapErrorCallback, so any listener attached to
                    // the view must also implement that interface.
                    ApiException apiException = new ApiException(2005, "INVALID_RESPONSE", error.getMessage(), "");
                    ((MapErrorCallback) mapLoadListener).onLoadError(apiException);
                    return;
                }
                return;
            case 1:
                ((Handler) target).post((Runnable) value);
                return;
            case 2:
                ((MapView) target).postOnAnimation((Runnable) value);
                return;
            case 3:
                ((List) target).add((String) value);
                return;
            default:
                ViewportState fix = (ViewportState) value;
                OfflineRoadCache offlineCache = (OfflineRoadCache) target;
                // Tiles added this way are tagged "details" and stored at the cache's detail zoom.
                offlineCache.addRoadTile(fix, "details", offlineCache.detailZoom);
                return;
        }
    }
}
