/*
 * Carries out the navigation service's response to a network change reported by NetworkMonitor.
 * Mode 0 follows a lost network, and any other mode follows a newly available one. Both modes do
 * nothing once navigation has stopped or the service is released.
 */
package app.navigation2;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

public final class NetworkRetryTask implements Runnable {
    public final NetworkMonitor owner;
    public final int mode;

    public NetworkRetryTask(NetworkMonitor owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    public void run() {
        switch (mode) {
        case 0: {
            NavigationForegroundService service2 =
                    (NavigationForegroundService) owner.target;
            // Connectivity is checked again because another network may still be up when a loss is
            // reported. Only a real outage forces an immediate update and publish.
            if (service2.navigating && !service2.released && !service2.isNetworkAvailable()) {
                service2.updateProgress();
                service2.publishState();
            }
            break;
        }
        default: {
            NavigationForegroundService service = (NavigationForegroundService) owner.target;
            if (service.navigating && !service.released) {
                // Removing first leaves exactly one pending progressTask, due one second from now,
                // instead of adding a second tick alongside one already queued.
                service.handler.removeCallbacks(service.progressTask);
                service.handler.postDelayed(service.progressTask, 1000L);
            }
            break;
        }
        }
    }
}
