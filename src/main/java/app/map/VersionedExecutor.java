/*
 * Runs tasks only while the version they were issued for is still current. invalidate bumps the
 * version, drops the request and runs any stored fallback. runIfCurrent runs the fallback instead
 * of the task when it is stale or the executor is closed. When deferred is set, it keeps only the
 * newest task and fallback, and first runs the fallback it replaces. Both methods synchronize on
 * the instance.
 */
package app.map;

import app.delivery.ui.OfflineSaveTask;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

public final class VersionedExecutor {
    public final Executor executor;
    public final Consumer<Object> onSuccess;
    public final Consumer onError;
    public long version;
    public OfflineSaveTask request;

    public boolean started;
    public boolean deferred;
    public boolean closed;
    public Runnable pendingTask;
    public Runnable fallbackTask;

    public VersionedExecutor(ExecutorService pool, ForwardingConsumer onSuccess, CloseConsumer onError) {
        this.executor = pool;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    public final synchronized void invalidate() {
        version++;
        request = null;
        // A deferred task never runs after invalidation; its stored fallback runs in its place.
        Runnable fallback = fallbackTask;
        if (fallback != null) {
            fallback.run();
        }
        pendingTask = null;
        fallbackTask = null;
    }

    public final synchronized void runIfCurrent(long expectedVersion, Runnable task, Runnable fallback) {
        // A caller that captured version 3 before an invalidate moved it to 4 gets only its
        // fallback run.
        if (closed || expectedVersion != version) {
            fallback.run();
            return;
        }
        if (deferred) {
            Runnable previousFallback = fallbackTask;
            if (previousFallback != null) {
                previousFallback.run();
            }
            // Only one task waits at a time; the fallback of the task it replaces has already run
            // above.
            pendingTask = task;
            fallbackTask = fallback;
        } else {
            task.run();
        }
    }
}
