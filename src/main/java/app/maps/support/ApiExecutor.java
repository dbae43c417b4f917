package app.maps.support;

import app.location.FixCallback;

/**
 * Runs one logical operation at a time on a client: each execute supersedes the previous one, and
 * only the latest call's result reaches its listener (see FixCallback mode 1).
 */
public class ApiExecutor {
    public final HttpClient client;
    public boolean cancelled;
    public long token;
    /** The last result's failure, null after a success. */
    public ApiException error;
    public ApiRequest current;

    public ApiExecutor(HttpClient client) {
        this.client = client;
    }

    public synchronized void execute(ApiHandler handler, ApiListener listener) {
        if (cancelled) {
            throw new IllegalStateException("Executor shut down");
        }
        long callToken = ++token;
        if (current != null) {
            current.cancel();
        }
        current = client.send(handler, new FixCallback(this, callToken, listener, 1));
    }

    public synchronized void shutdown() {
        cancelled = true;
        if (current != null) {
            current.cancel();
            current = null;
        }
    }
}
