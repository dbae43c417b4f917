package app.maps.support;

import android.os.SystemClock;

import app.mapdata.DeferredTask;
import app.tasks.DispatchTask;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One call made with HttpClient.send: the handler runs on the client's executor, the result is
 * posted to the main thread (tokened by this request) and reaches the listener unless the call was
 * cancelled or the client closed.
 */
public final class ApiRequest {
    public final HttpClient client;
    public final ApiHandler handler;
    public final ApiListener listener;
    public final AtomicBoolean cancelled = new AtomicBoolean();
    /** Frees the slot: drops queued work and messages of this request and returns its permit. */
    public final Runnable onComplete;
    /** The Runnable queued on the client's executor. */
    public Object future;

    public ApiRequest(HttpClient client, ApiHandler handler, ApiListener listener) {
        this.client = client;
        this.handler = handler;
        this.listener = listener;
        this.onComplete = new DispatchTask(client, 12, this);
    }

    /** Worker body: runs the handler and posts the outcome. */
    public void execute() {
        Object result = null;
        ApiException error = null;
        if (cancelled.get()) {
            return;
        }
        try {
            result = handler.fetchInfo(this);
        } catch (Exception e) {
            error = HttpClient.toApiException(e);
        }
        client.handler.postAtTime(new DeferredTask(client, this, listener, result, error), this,
                SystemClock.uptimeMillis());
    }

    /** Makes any later result silent; idempotent. */
    public void cancel() {
        if (cancelled.compareAndSet(false, true)) {
            onComplete.run();
        }
    }
}
