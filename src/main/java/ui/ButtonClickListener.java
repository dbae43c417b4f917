package ui;

import android.view.View;

import app.map.CameraMove;

import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationService;

/**
 * Buttons of the navigation screen, by kind: 0 the error page's return button, 1 retry or switch
 * destination, 2 zoom in, 3 zoom out, 4 locate, 5 exit navigation, 6 route overview.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final DeliveryNavigationActivity activity;
    public final int kind;

    public ButtonClickListener(DeliveryNavigationActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        DeliveryNavigationActivity host = activity;
        switch (kind) {
            case 0:
            case 5:
                host.onBackPressed();
                return;
            case 1:
                // Another task's navigation is stopped before this page plans its own route.
                DeliveryNavigationService service = host.navigationService;
                if (service != null && service.isNavigating() && !host.params.sameTask(service.naviParams)) {
                    service.stopNavigation("已切换目的地");
                }
                host.locationStatus = 0;
                host.routeRequested = false;
                host.permissionDenied = false;
                host.startLocating();
                return;
            case 2:
                host.adjustZoom(1);
                return;
            case 3:
                host.adjustZoom(-1);
                return;
            case 4:
                host.resetTracking(host.keepZoom);
                return;
            default:
                // The whole route is framed and following stays paused until locate or the compass.
                if (host.mapController == null || host.routeEngine == null) return;
                host.cameraState.paused = true;
                host.followMode = false;
                host.mainView.setRecenterVisible(false);
                host.mapController.animateCamera(new CameraMove(host.routeEngine, host.dpToPx(72)), 600L, null);
        }
    }
}
