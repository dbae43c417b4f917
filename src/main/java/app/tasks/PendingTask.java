/*
 * Runs one deferred action chosen by taskType. Type 0 delivers a pack result to a PackFileLoader's
 * callback, and type 1 restarts player preparation for a voice guide. Any other type builds
 * offline route data for a navigation foreground service on the current thread, then posts the
 * outcome to the service's main handler. The first constructor always produces a type 2 navigation
 * task; the second takes the type as its last argument. Any throwable from run is rethrown
 * unchanged.
 */
package app.tasks;

import android.content.Context;

import cn.zalleno.mapsdk.internal.VoiceGuide;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import app.navigation2.NavigationTimerTask;
import app.navigation2.RouteRequest;

import callbacks.NavigationCallbacks;

import app.maps.support.HttpClient;
import app.maps.support.SdkUtils;

import app.offline.OfflineRouteCache;

import java.io.Serializable;

public final class PendingTask implements Runnable {
    public final int taskType;
    public final Object target;
    public final Object payload;
    /**
     * Integer passed through to the chosen branch: the pack index, the guide generation, or the
     * value handed to NavigationTimerTask.
     */
    public final int argument;

    public PendingTask(NavigationForegroundService navigationForegroundService, RouteRequest routeSnapshot, int i) {
        this.taskType = 2;
        this.target = navigationForegroundService;
        this.payload = routeSnapshot;
        this.argument = i;
    }

    @Override
    public final void run() {
        try {
            RouteRequest routeSnapshot;
            if (this.taskType != 0) {
                if (this.taskType == 1) {
                    VoiceGuide guide = (VoiceGuide) this.target;
                    int arg = this.argument;
                    Exception ex = (Exception) this.payload;
                    // Only a live, enabled guide whose generation still equals the argument
                    // reacts; errors from older generations are dropped.
                    if (!guide.destroyed && guide.enabled && arg == guide.generation) {
                        ex.toString();
                        guide.preparePlayer();
                        return;
                    }
                    return;
                }
                NavigationForegroundService service = (NavigationForegroundService) this.target;
                routeSnapshot = (RouteRequest) this.payload;
                int arg = this.argument;
                NavigationForegroundService navigationForegroundService = NavigationForegroundService.current;
                service.getClass();
                HttpClient httpClient = null;
                try {
                    // Interruption is checked before building the cache and again after prepare;
                    // an early return posts neither outcome, though finally still closes the
                    // client.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    OfflineRouteCache session = new OfflineRouteCache(
                            service.getApplicationContext(),
                            routeSnapshot.server,
                            routeSnapshot.session,
                            routeSnapshot.payload,
                            routeSnapshot.route,
                            1
                    );
                    Context applicationContext = service.getApplicationContext();
                    String str = routeSnapshot.server;
                    String str2 = routeSnapshot.session;
                    httpClient = new HttpClient(str, str2, SdkUtils.obtainCachedClient(applicationContext, str, str2), null);
                    // The client is published as activeClient while route data is fetched, so
                    // other code on the service can reach it during this run.
                    service.activeClient = httpClient;
                    httpClient.prepare(routeSnapshot.payload);
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    session.cacheRouteGraphs(httpClient, new NavigationCallbacks());
                    session.buildGraph();
                    // Success posts NavigationTimerTask with code 0 on the main handler; any
                    // exception instead posts code 1 with the same argument.
                    service.mainHandler.post(new NavigationTimerTask(service, arg, 0));
                } catch (Exception ex) {
                    service.mainHandler.post(new NavigationTimerTask(service, arg, 1));
                } finally {
                    if (httpClient != null) {
                        httpClient.close();
                    }
                    // activeClient is cleared only if it still holds this run's client, so a
                    // client set by another run is left in place.
                    if (service.activeClient == httpClient) {
                        service.activeClient = null;
                    }
                }
            } else {
                PackCallback callback = ((PackFileLoader) this.target).callback;
                Serializable serializable = (Serializable) this.payload;
                callback.onPackResult(this.argument, serializable);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The arguments are in the order target, argument, payload, then taskType;
     * PackFileLoader.postResult passes type 0.
     */
    public PendingTask(Object object, int i, Serializable serializable, int i2) {
        this.taskType = i2;
        this.target = object;
        this.argument = i;
        this.payload = serializable;
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
