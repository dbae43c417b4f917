/*
 * Receives a NavigationClient's readiness, location fixes and coded errors, in addition to
 * guidance tracking events.
 */
package app.navigation2;

import app.location.LocationFix;
import app.navigation.GuidanceTracker;

public interface NavigationListener extends GuidanceTracker {
    void onReady();
    void onLocation(LocationFix location);
    void onError(
            String code, String message
    );
}
