/*
 * Publishes navigation state from a posted task, at most once every two seconds unless the current
 * index has reached its target. It does nothing for a stopped or released service, a replaced
 * route, or a generation that rerouteState no longer matches.
 */
package app.navigation2;

import android.os.SystemClock;

import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

public final class ThrottledRefreshTask implements Runnable {
    public final NavigationForegroundService service;
    public final ZallenoRoute route;
    public final int generation;
    public final int currentIndex;
    public final int targetIndex;

    public ThrottledRefreshTask(NavigationForegroundService service, ZallenoRoute route,
                                int generation, int currentIndex, int targetIndex) {
        this.service = service;
        this.route = route;
        this.generation = generation;
        this.currentIndex = currentIndex;
        this.targetIndex = targetIndex;
    }

        @Override
        public void run() {
            if (!service.navigating || service.released
                    || service.route != route
                    || !service.rerouteState.matchesCode(generation)) {
                return;
            }
            // For example, with lastRefreshAt 10000, now 11500 and differing indices, the refresh
            // is skipped; at 12000 it publishes. A skipped refresh is dropped, not posted again.
            long now = SystemClock.elapsedRealtime();
            // 到达目标索引时立即刷新，否则至少间隔 2 秒才刷新一次。
            if (currentIndex != targetIndex && now - service.lastRefreshAt < 2000) return;
            service.lastRefreshAt = now;
            service.publishState();
        }
    }
