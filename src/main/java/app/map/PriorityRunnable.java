/*
 * Wraps a task so that the thread running it first drops to Android's background priority, value
 * 10, and then runs the task.
 */
package app.map;

import android.os.Process;

public final class PriorityRunnable implements Runnable {
    public final Runnable task;
    public final int variant;

    public PriorityRunnable(Runnable task, int variant) {
        this.variant = variant;
        this.task = task;
    }

    @Override
    public void run() {
        switch (variant) {
            case 0:
                // setThreadPriority with no thread id changes the calling thread, so the new
                // priority applies to the pool thread running this wrapper and stays lowered after
                // task returns.
                Process.setThreadPriority(10);
                task.run();
                return;
            case 1:
                Process.setThreadPriority(10);
                task.run();
                return;
            case 2:
                Process.setThreadPriority(10);
                task.run();
                return;
            default:
                Process.setThreadPriority(10);
                task.run();
                return;
        }
    }
}
