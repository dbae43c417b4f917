/*
 * Binds the delivery navigation activity to its navigation service. On connect it stores the
 * service, registers the activity's event consumer and location listener, and starts locating. On
 * disconnect it unregisters both, clears the stored service and reports an error.
 */
package app.delivery.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.navigation2.ServiceBinder;

import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationService;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

public final class NavServiceConnection implements ServiceConnection {
    public final DeliveryNavigationActivity activity;

    public NavServiceConnection(DeliveryNavigationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        final DeliveryNavigationActivity activity = this.activity;
        // A destroyed activity is left unregistered, so the service never holds its consumer or
        // listener.
        if (activity.destroyed) return;

        // The binder must be a ServiceBinder whose service is a DeliveryNavigationService,
        // otherwise these casts throw ClassCastException.
        activity.navigationService = (DeliveryNavigationService) ((ServiceBinder) service).service;
        activity.navigationService.resultConsumers.add(activity.eventConsumer);

        NavigationForegroundService navigation2Service = activity.navigationService;
        navigation2Service.onBound();
        navigation2Service.listeners.add(activity.locationListener);

        // The UI is redrawn only while the listener's activity is resumed, but locating starts
        // either way.
        if (activity.locationListener.activity.resumed) {
            activity.locationListener.activity.refreshNavigationUi();
        }
        activity.startLocating();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        DeliveryNavigationActivity deliveryNavigationActivity = this.activity;
        // Cleanup is skipped when no service was stored, as when the activity was already
        // destroyed at connect time.
        if (deliveryNavigationActivity.navigationService != null) {
            deliveryNavigationActivity.navigationService.resultConsumers.remove(deliveryNavigationActivity.eventConsumer);
            activity.navigationService.listeners.remove(activity.locationListener);
            activity.navigationService = null;
        }
        // The error is reported even when nothing had been registered.
        this.activity.reportError("SERVICE_DISCONNECTED", "\u5bfc\u822a\u670d\u52a1\u8fde\u63a5\u4e2d\u65ad\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165");
    }
}
