/*
 * Applies the result of a delayed online route check to the navigation service. It gives up if the
 * session ended or changed, if the check was cancelled or superseded by a newer generation, or if
 * the active route is no longer the one checked. Otherwise it asks the NavigationController to
 * adopt the route, and on success it marks the route source as online.
 */
package app.navigation2;

import android.os.SystemClock;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;
import app.navigation.NavigationController;

public final class OnlineRouteCheck implements Runnable {
    public final long sessionId;
    public final NavigationForegroundService service;
    public final long progressMark;
    public final ZallenoRoute route;
    public final ZallenoLocationSample sample;
    public final ZallenoRoute nextRoute;
    public final boolean keepProgress;

    public OnlineRouteCheck(
            NavigationForegroundService service,
            long sessionId,
            long progressMark,
            ZallenoRoute route,
            ZallenoLocationSample sample,
            ZallenoRoute nextRoute,
            boolean keepProgress) {
        this.service = service;
        this.sessionId = sessionId;
        this.progressMark = progressMark;
        this.route = route;
        this.sample = sample;
        this.nextRoute = nextRoute;
        this.keepProgress = keepProgress;
    }

        @Override
        public void run() {
            if (service.released || !service.navigating
                    || service.sessionId != sessionId) {
                return;
            }
            // A task carries the generation it was scheduled with. For example, a task with
            // progressMark 3 proceeds only while generation is still 3, and the increment to 4
            // below then rejects any other task holding 3.
            boolean matches = service.onlineCheck.checkPending
                    && progressMark == service.onlineCheck.generation;
            // Pending state is cleared before the route comparison, so even a rejected task frees
            // the slot for the next check.
            service.onlineCheck.checkPending = false;
            service.onlineCheckTask = null;
            if (!matches || service.route != route) return;
            NavigationController controller =
                    service.controller;
            controller.ensureAlive();
            // With routeSet, the checked route is offered as both routes with progress kept.
            // Without it, the task uses the nextRoute and keepProgress it was scheduled with.
            boolean adopted = controller.routeSet
                    ? service.controller.tryAdoptRoute(route, route, sample, true)
                    : service.controller.tryAdoptRoute(route, nextRoute, sample, keepProgress);
            if (adopted) {
                OnlineCheckState state = service.onlineCheck;
                long now = SystemClock.elapsedRealtime();
                state.failed = false;
                state.lastOnlineAt = now;
                state.source = RouteSource.ONLINE;
                state.generation += 1L;
                service.usingOfflineRoute = false;
                service.telemetry.log("online-check", keepProgress
                        ? "联网核对一致，保留当前播报进度"
                        : "联网路线有变化，保留当前选定路线和播报进度");
                service.publishState();
            } else {
                // A refused adoption only logs, because the check state was already cleared above.
                service.telemetry.log("online-check", "接近路口、语音忙或定位变化，稍后重新核对");
            }
        }
    }
