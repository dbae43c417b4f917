/*
 * Turns a picker location result into map state and a selection. It returns early when the
 * activity is destroyed or the map controller is absent, and shows an error text on failure.
 * Otherwise it draws an accuracy circle and feeds the location into the controller's overlay. It
 * selects the point only when accuracy is 50 m or better, then moves the camera with a zoom chosen
 * from the accuracy.
 */
package app.ui;

import app.delivery.ui.LocationCallback;
import app.delivery.ui.LocationFailure;
import app.location.LocationFix;
import app.map.CircleOverlay;
import app.map.MapController;
import app.map.MarkerHandle;
import app.maps.support.SdkUtils;
import app.routing.RouteEngine;

import android.location.Location;

import app.map.model.AccuracyCircleOptions;
import app.map.model.GeoPoint;

import cn.zalleno.runnerdemo.PlacePickerActivity;

public final class LocationResultCallback implements LocationCallback {
    public final PlacePickerActivity activity;

    public LocationResultCallback(PlacePickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(RouteEngine result, LocationFailure failure) {
        PlacePickerActivity activity = this.activity;
        // A null markerFactory means the map is not ready yet, so the result is dropped.
        if (activity.destroyed || activity.markerFactory == null) return;
        if (failure != null) {
            activity.statusText.setText("LOCATION_ACCURACY".equals(failure.code)
                    ? "暂时只能获取较大范围的位置，请搜索地点或点击地图选点后重试。"
                    : failure.message);
            return;
        }
        LocationFix fix = (LocationFix) result.state;
        GeoPoint point = new GeoPoint(fix.latitude, fix.longitude);
        LocationFix fix2 = (LocationFix) result.state;
        float accuracy = fix2.accuracy;
        // The previous circle is disposed, and the new one is stored back below, so each result
        // replaces the circle drawn by the last one.
        if (activity.pendingHandle != null) {
            activity.pendingHandle.dispose();
        }
        MapController controller = activity.markerFactory;
        AccuracyCircleOptions options = new AccuracyCircleOptions();
        options.center = point;
        // The radius is at least 1, so an accuracy of 0 still draws a 1 m circle.
        options.setRadius(Math.max(1.0f, accuracy));
        options.fillColor = 571631845;
        options.strokeColor = -15570715;
        options.setStrokeWidth(1.0f);
        controller.checkMainThread();
        CircleOverlay overlay = new CircleOverlay(controller, options);
        controller.accuracyOverlays.add(overlay);
        activity.pendingHandle = overlay;
        Location location = new Location("picker");
        location.setLatitude(point.latitude);
        location.setLongitude(point.longitude);
        location.setAccuracy(accuracy);
        MapController activeController = activity.markerFactory;
        activeController.checkMainThread();
        // wasFollowing is reset only when tracking switches on here; a controller that is already
        // tracking keeps its value.
        if (!activeController.tracking) {
            activeController.wasFollowing = false;
        }
        activeController.tracking = true;
        activeController.updateLocationOverlay();
        activity.markerFactory.updateLocation(location);
        // For example, accuracy 30 selects the point as the entrance. Accuracy 120 clears any
        // selection, removes the pick marker and disables confirm, so the user must tap the map.
        if (accuracy <= 50.0f) {
            activity.applySelection(point, "当前位置入口");
            activity.statusText.setText("已定位，精度约 " + Math.round(accuracy) + " 米；可点击地图校准入口。");
        } else {
            activity.selectedPoint = null;
            MarkerHandle handle = activity.pickMarker;
            if (handle != null) {
                handle.remove();
                activity.pickMarker = null;
            }
            activity.nameInput.setText("");
            activity.confirmButton.setEnabled(false);
            activity.coordinateText.setText("已显示大致位置，请点击地图选择实际入口");
            activity.statusText.setText("已定位到附近，误差约 " + Math.round(accuracy) + " 米；蓝色圆圈为误差范围，请点击地图选点。");
        }
        // Zoom is 18 up to 50 m, 16 up to 200 m and 14 beyond that; for example, 120 m gives 16.
        activity.markerFactory.moveCamera(SdkUtils.wrapWithScale(point, accuracy <= 50.0f ? 18.0f : accuracy <= 200.0f ? 16.0f : 14.0f));
    }
}
