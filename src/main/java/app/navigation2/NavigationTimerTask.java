/*
 * Runnable posted for the navigation service, with taskType choosing one of three actions. Each
 * action is skipped once the service is stopped or not yet started. Type 0 resets the failure
 * backoff when its code matches triggerId. Type 1 reschedules retryTask after the failure
 * backoff's next delay, and any other type reschedules movementTask after the movement monitor's
 * next delay.
 */
package app.navigation2;

import android.os.Handler;

import cn.zalleno.mapsdk.internal.BackoffController;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

public final class NavigationTimerTask implements Runnable {
    public final NavigationForegroundService service;
    public final int taskType;
    public final int triggerId;

    public NavigationTimerTask(NavigationForegroundService service, int triggerId,
            int backoffId) {
        taskType = backoffId;
        this.service = service;
        this.triggerId = triggerId;
    }

    @Override
    public final void run() {
        NavigationForegroundService instance = this.service;
        switch (this.taskType) {
            case 0:
                if (instance.started && !instance.stopped) {
                    BackoffController failureBackoff = instance.failureBackoff;
                    // The reset happens only when matchesCode accepts triggerId. It clears the
                    // pending retry, sets suppressed and zeroes the attempt count.
                    if (failureBackoff.matchesCode(triggerId)) {
                        failureBackoff.retryPending = false;
                        failureBackoff.suppressed = true;
                        failureBackoff.attemptCount = 0;
                    }
                }
                return;

            case 1:
                if (instance.started && !instance.stopped) {
                    long delayMillis = instance.failureBackoff.nextBackoffMillis(triggerId);
                    // A negative delay posts nothing. removeCallbacks comes first, so at most one
                    // retryTask posted this way is pending.
                    if (delayMillis >= 0) {
                        Handler main = instance.mainHandler;
                        main.removeCallbacks(instance.retryTask);
                        main.postDelayed(instance
                                .retryTask, delayMillis);
                    }
                }
                return;

            default:
                if (instance.started && !instance.stopped) {
                    long noMovementTimeoutMillis = instance.movementMonitor.nextBackoffMillis(triggerId);
                    // Same pattern as the retry case, applied to the movement monitor and
                    // movementTask.
                    if (noMovementTimeoutMillis >= 0) {
                        Handler main = instance.mainHandler;
                        main.removeCallbacks(instance.movementTask);
                        main.postDelayed(instance
                                .movementTask, noMovementTimeoutMillis);
                    }
                }
        }
    }
}
