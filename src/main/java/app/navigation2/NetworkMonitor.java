/*
 * Forwards Android connectivity callbacks to one of two owners, chosen by kind. Kind 0 targets a
 * NavigationForegroundService; any other kind targets a ViewportLoader. Reactions are not run
 * inline: each is posted to the target's handler, so it runs on that handler's thread rather than
 * the thread that delivers network events.
 */
package app.navigation2;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;
import app.location.DispatchRunnable;
import app.mapdata.ViewportLoader;

public final class NetworkMonitor extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final Object target;

    public NetworkMonitor(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public void onAvailable(Network network) {
        switch (kind) {
        // For navigation, a newly available network posts NetworkRetryTask in mode 1, which resets
        // the pending progress tick.
        case 0:
            ((NavigationForegroundService) target).handler.post(new NetworkRetryTask(this, 1));
            break;
        default:
            ((ViewportLoader) target).handler.post(new DispatchRunnable(20, this));
            break;
        }
    }

    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        switch (kind) {
        // Only the viewport owner reacts to capability changes; the navigation owner falls through
        // to the default handling.
        case 1:
            ((ViewportLoader) target).handler.post(
                    new DispatchRunnable(20, this));
            break;
        default:
            super.onCapabilitiesChanged(network, capabilities);
            break;
        }
    }

    public void onLost(Network network) {
        switch (kind) {
        // A lost network posts mode 0, which refreshes progress at once if no network remains.
        case 0:
            ((NavigationForegroundService) target).handler.post(new NetworkRetryTask(this, 0));
            break;
        default:
            ((ViewportLoader) target).handler.post(new DispatchRunnable(20, this));
            break;
        }
    }
}
