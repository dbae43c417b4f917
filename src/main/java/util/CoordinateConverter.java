package util;

import app.location.LocationPriority;
import app.location.LocationRequest;

import java.util.ArrayList;

/** Chooses the platform location providers for a request. */
public final class CoordinateConverter {
    /**
     * gps needs fine permission and is skipped for Battery_Saving; network needs either permission
     * and serves Battery_Saving or, with fallbackEnabled, Hight_Accuracy; passive if allowed.
     */
    public static ArrayList<String> providersFor(LocationRequest request, boolean fine, boolean coarse) {
        ArrayList<String> providers = new ArrayList<>();
        LocationPriority priority = request.priority;
        if (fine && priority != LocationPriority.Battery_Saving) providers.add("gps");
        if ((fine || coarse) && (priority == LocationPriority.Battery_Saving
                || request.fallbackEnabled && priority == LocationPriority.Hight_Accuracy)) {
            providers.add("network");
        }
        if (request.passiveAllowed) providers.add("passive");
        return providers;
    }
}
