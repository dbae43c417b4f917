package app.navigation;

import app.location.DispatchRunnable;

/** One background worker with one pending slot: a new task replaces the one still waiting. */
public final class SerialExecutor {
    public Runnable next;
    public boolean running;
    public boolean shutdown;

    public synchronized void submit(Runnable task) {
        if (shutdown) return;
        next = task;
        if (!running) {
            running = true;
            new Thread(new DispatchRunnable(10, this), "navigation-progress").start();
        }
    }

    public synchronized void clear() {
        next = null;
    }

    public synchronized void close() {
        shutdown = true;
        next = null;
    }

    public synchronized void scheduleNext() {
        running = false;
    }
}
