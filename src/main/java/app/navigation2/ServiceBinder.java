/*
 * Binder that exposes the owning navigation foreground service to bound clients through its public
 * field.
 */
package app.navigation2;

import android.os.Binder;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

public final class ServiceBinder extends Binder {
    public final NavigationForegroundService service;

    public ServiceBinder(NavigationForegroundService service) {
        this.service = service;
    }
}
