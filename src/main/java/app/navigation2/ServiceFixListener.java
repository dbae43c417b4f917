/*
 * Feeds location fixes into the navigation service and, as an ApiListener, applies road data
 * replies to its controller. Permission loss (error code 1) ends navigation. Other errors are
 * published as state and warned about once per distinct code. A good fix becomes a sample that
 * must pass a freshness check before it updates progress, road lookup and the controller.
 */
package app.navigation2;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.internal.MarkerIcon;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import app.location.FixListener;
import app.location.LocationFix;
import app.maps.support.ApiException;
import app.maps.support.ApiListener;

import java.util.List;

public final class ServiceFixListener implements FixListener, ApiListener {
    public final NavigationForegroundService service;

    public ServiceFixListener(NavigationForegroundService service) {
        this.service = service;
    }

    @Override
    public void onFix(LocationFix fix) {
        NavigationForegroundService instance = service;
        if (!instance.started || instance.stopped) {
            return;
        }
        if (fix.errorCode == 1) {
            instance.endWithError(
                    "LOCATION_PERMISSION",
                    "\u5b9a\u4f4d\u6743\u9650\u5df2\u5173\u95ed\uff0c\u5bfc\u822a\u7ed3\u675f"
            );
            return;
        }
        if (fix.errorCode != 0) {
            // Warns only when the code changes. For example, codes 2, 2, 3 in a row give two
            // warnings.
            if (fix.errorCode != instance.lastLocationErrorCode) {
                instance.reportWarning("LOCATION_" + MarkerIcon.forLocationError(
                                fix.errorCode).value,
                        fix.errorMessage
                );
            }
            instance.lastLocationErrorCode = fix.errorCode;
            instance.locationErrorMessage = fix.errorMessage;
            instance.publishState();
            return;
        }
        // Reset on a good fix, so the same error code after recovery is warned about again.
        instance.lastLocationErrorCode = 0;
        ZallenoLocationSample sample;
        sample = new ZallenoLocationSample(
                new ZallenoLatLng(
                        fix.latitude,
                        fix.longitude
                ),
                fix.accuracy,
                fix.hasSpeed ? fix.speed : Float.NaN,
                fix.hasBearing ? fix.bearing : Float.NaN,
                fix.timeMillis,
                fix.speedAccuracy,
                fix.bearingAccuracy,
                fix.valid
        );
        instance.onLocationAvailable();
        // started is checked again because onLocationAvailable runs service code before this
        // sample is used.
        if (!instance.started) return;
        ZallenoLatLng location = sample.getLocation();
        // Drops samples with no location, more than 5 s in the future, or not newer than the last
        // one. For example, with a last sample at 1000 ms, a new one at 1000 ms is dropped.
        if (location == null || sample.getRecordedAtMillis()
                > System.currentTimeMillis() + 5000L
                || instance.lastSample != null
                && sample.getRecordedAtMillis()
                <= instance.lastSample.getRecordedAtMillis()) {
            return;
        }
        instance.lastSample = sample;
        // While paused, progress checks and road lookups are skipped, but the controller still
        // gets the sample.
        if (!instance.paused) {
            instance.checkProgress(instance.lastSample, instance.route);
            CachedTile client = instance.roadSource;
            if (client != null) {
                // A new listener handles the reply through onResult.
                client.requestRoads(location, new ServiceFixListener(instance));
            }
        }
        instance.controller.updateLocation(sample);
        instance.publishState();
    }

    @Override
    public void onResult(Object result, ApiException failure) {
        List roads = (List) result;
        NavigationForegroundService instance = service;
        // Road data is applied only while started and when the request did not fail.
        if (instance.started && failure == null) {
            instance.controller.setRoadData(roads);
        }
    }
}
