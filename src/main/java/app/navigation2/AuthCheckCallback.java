/*
 * Handles the reply to an authorization check made by the navigation service and decides whether
 * navigation continues online, continues offline on a cached route, or ends with an error. The
 * callback keeps the request id and client it was issued with. A reply is dropped unless the
 * service is still running and both values still match the service's current ones. On success it
 * requires a "navigation" capability, records how long the authorization stays valid in
 * elapsed-realtime terms, and reschedules the expiry task and the check task on the main handler.
 */
package app.navigation2;

import android.os.Handler;
import android.os.SystemClock;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import app.maps.support.ApiException;
import app.maps.support.ApiListener;
import app.maps.support.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AuthCheckCallback implements ApiListener {
    public final NavigationForegroundService service;
    public final long requestId;
    public final boolean forceRefresh;
    public final HttpClient config;

    public AuthCheckCallback(NavigationForegroundService service, long validationId,
            HttpClient config, boolean refreshRouteAfterAuth) {
        this.service = service;
        requestId = validationId;
        this.config = config;
        forceRefresh = refreshRouteAfterAuth;
    }

    @Override
    public final void onResult(Object data, ApiException networkFailure) {
        JSONObject
                response = (JSONObject) data;
        NavigationForegroundService instance = this.service;
        // Stale-reply guard: a newer check changes authCheckId, and a replaced client changes
        // apiClient, so this reply no longer applies.
        if (instance.stopped || !instance.started || requestId != instance.authCheckId
                || config != instance.apiClient) {
            return;
        }
        // Cleared only after the guard, so a stale reply cannot clear the flag for a check that is
        // still in flight.
        instance.authCheckPending = false;
        Handler main = instance.mainHandler;
        NavigationActionTask refresh = instance.authExpiryTask, monitor = instance.authCheckTask;
        long connectedDelayMillis;
        if (networkFailure != null) {
            // A failure that is not an auth failure, with a usable cached route, keeps navigation
            // going offline. The check is retried in 30 s, and the expiry task is cancelled
            // because no new validity was obtained.
            if (!networkFailure.isAuthFailure() && instance.hasUsableCachedRoute()) {
                instance.enterOfflineMode();
                if (forceRefresh) instance.refreshRoute();
                main.removeCallbacks(refresh);
                main.removeCallbacks(monitor);
                main.postDelayed(monitor, 30000L);
                instance.publishState();
                return;
            }
            // Transient failure while the previous authorization is still valid and no refresh was
            // forced: the check is only retried in 15 s, posted at the end of the method.
            if (!forceRefresh && !networkFailure.isAuthFailure()
                    && SystemClock.elapsedRealtime() < instance.authValidUntilElapsed) {connectedDelayMillis = 15000L;
            } else {
                // An auth failure drops the stored authorization and the cached route, so neither
                // can be reused.
                if (networkFailure.isAuthFailure()) {
                    instance.authorization = null;
                    FileStore.clearRoute(instance,
                            instance.routeCacheKey, instance.routeCacheOwner);
                }
                instance.endWithError(networkFailure.isAuthFailure()
                                ? "NAVIGATION_AUTHORIZATION"
                                : "NAVIGATION_NETWORK",
                        networkFailure.isAuthFailure()
                                ? "\u5bfc\u822a\u6388\u6743\u5df2\u5931\u6548\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458"
                                : "\u7f51\u7edc\u6682\u4e0d\u53ef\u7528\uff0c\u4e14\u6ca1\u6709\u6709\u6548\u7684\u7f13\u5b58\u8def\u7ebf\uff0c\u8bf7\u8054\u7f51\u91cd\u65b0\u89c4\u5212");
                return;
            }
        } else {
            // A missing array counts as having no capabilities; fallThrough becomes true if any
            // entry equals "navigation".
            JSONArray capabilities = response.optJSONArray("capabilities");
            boolean fallThrough = false;
            if (capabilities != null) {
                for (int index = 0; index < capabilities.length(); index++) {
                    if ("navigation".equals(capabilities.optString(index))) {
                        fallThrough = true;}
                }
            }
            if (!fallThrough) {
                instance.authorization = null;
                FileStore.clearRoute(instance,
                        instance.routeCacheKey, instance.routeCacheOwner);
                instance.endWithError("NAVIGATION_AUTHORIZATION", "Key \u672a\u5f00\u901a\u5bfc\u822a\u6743\u9650");return;}
            instance.authRequired = false;
            long nowElapsedRealtime = SystemClock.elapsedRealtime();
            RouteHealth route = instance.routeHealth;
            if (route.onlineSince < 0L) route.onlineSince = nowElapsedRealtime;
            route.status = route.recheckRequired ? CueTimer.CHECKING : CueTimer.ONLINE;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // Validity is capped at 5 minutes. A token expiring in 20 min gives 300000 ms; an
            // already expired one gives 0, so the expiry task is posted after 1 ms.
            long remainingMs = config.expiresAtMillis() - System.currentTimeMillis();
            instance.authValidUntilElapsed = elapsedRealtime
                    + Math.max(0L, Math.min(300000L, remainingMs));
            main.removeCallbacks(refresh);
            main.postDelayed(refresh, Math.max(1L, instance.authValidUntilElapsed - SystemClock.elapsedRealtime()));
            if (forceRefresh) instance.refreshRoute();
            main.removeCallbacks(monitor);
            // The next check runs 25 s before validity ends, clamped to 1–60 s. With 300000 ms
            // left, 275000 clamps to 60000; with 20000 ms left, -5000 clamps to 1000.
            connectedDelayMillis = Math.max(1000L, Math.min(60000L,
                    instance.authValidUntilElapsed - SystemClock.elapsedRealtime() - 25_000L));
        }
        main.postDelayed(monitor, connectedDelayMillis);
    }
}
