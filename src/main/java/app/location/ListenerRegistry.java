package app.location;

import app.delivery.ui.NamedThreadFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Registered location observers. {@link #listeners} is the subscriber list snapshotted for
 * {@link DispatchRunnable}, and {@link #executor} is the single worker thread those callbacks
 * run on, so observers never run on the Android main thread.
 */
public abstract class ListenerRegistry {
    /** Process-wide observers notified of accepted fixes. */
    public static final CopyOnWriteArrayList<LocationObserver> listeners = new CopyOnWriteArrayList<>();

    /**
     * One worker thread and a queue of 8. Once both are busy, further dispatches are dropped
     * without error.
     */
    public static final ThreadPoolExecutor executor;
    static {
        executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(8),
                new NamedThreadFactory(1),
                new ThreadPoolExecutor.DiscardPolicy());
    }
}
