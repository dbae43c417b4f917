/*
 * Finishes map setup once the inline style has loaded. It stores the MapLibreMap on the view and
 * builds the MapController. If a service client exists, it applies that client's coordinate and
 * language settings. It then matches tracking to the resumed state and registers the view's camera
 * listeners. With no saved state, it moves the camera to a fixed start point at zoom 15, converted
 * for the configured coordinate system. Last, it creates the renderer and runs the handlers that
 * were queued before the map was ready.
 */
package app.map;

import android.os.Bundle;

import app.delivery.ui.MapReadyHandler;
import app.maps.coord.CoordinateConverter;
import app.maps.support.CoordinatePoint;
import app.maps.support.CoordinateSystem;
import app.maps.support.HttpClient;
import app.maps.support.SdkUtils;
import app.map.model.GeoPoint;
import cn.zalleno.mapsdk.internal.MarkerIcon;

import java.util.ArrayList;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;

public final class StyleLoadedCallback implements Style.OnStyleLoaded {
    public final MapContainerView owner;
    public final MapLibreMap map;
    public final Bundle savedState;

    public StyleLoadedCallback(MapContainerView view, MapLibreMap maplibreMap, Bundle state) {
        this.owner = view;
        this.map = maplibreMap;
        this.savedState = state;
    }

    @Override
    public void onStyleLoaded(Style style) {
        MapContainerView view = owner;
        // The style loads asynchronously, so the view may have been destroyed in the meantime; if
        // so, no controller is created.
        if (view.destroyed) {
            return;
        }
        final MapLibreMap maplibreMap = map;
        view.mapLibreMap = maplibreMap;
        final MapController controller = view.map = new MapController(maplibreMap, view.mapView, view, view.copyrightView);
        HttpClient serviceClient = view.serviceClient;
        if (serviceClient != null) {
            controller.setCoordinateConfig(serviceClient.options);
            MapController current = view.map;
            current.checkMainThread();
            String language = view.serviceClient.language;
            current.controls.setLanguage2(language);
        }
        view.map.setTracking(view.resumed);
        maplibreMap.addOnCameraMoveStartedListener(new CameraMoveStartListener(view));
        maplibreMap.addOnCameraMoveListener(new CameraMoveListener(0, view));
        maplibreMap.addOnCameraIdleListener(new CameraIdleListener(0, view));
        // Only a start without saved state moves the camera to the default point.
        if (savedState == null) {
            HttpClient client = view.serviceClient;
            // With no service client, the coordinate system defaults to WGS84.
            if ((CoordinateSystem) (client == null ? new MarkerIcon(CoordinateSystem.WGS84) : client.options).value == CoordinateSystem.WGS84) {
                CoordinatePoint point = CoordinateConverter.toWgs84Point(21.67623, 100.02228);
                view.map.moveCamera(SdkUtils.wrapWithScale(new GeoPoint(point.latitude, point.longitude), 15));
            } else {
                CoordinatePoint coord = CoordinateConverter.toMapPoint(21.67623, 100.02228);
                view.map.moveCamera(SdkUtils.wrapWithScale(new GeoPoint(coord.latitude, coord.longitude), 15));
            }
        }
        view.createRenderer();
        // Copying and then clearing means each queued handler runs at most once, and any handler
        // queued during the loop is kept for later instead of changing the list being walked.
        ArrayList<MapReadyHandler> callbacks = new ArrayList<>(view.attachedItems);
        view.attachedItems.clear();
        for (MapReadyHandler item : callbacks) {
            // If a handler destroys the view, the remaining handlers are skipped, and since they
            // were already cleared from attachedItems they are dropped.
            if (view.destroyed) {
                return;
            }
            item.configureMap(view.map);
        }
    }
}
