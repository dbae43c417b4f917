// Stand-in for okhttp3.internal.concurrent.Task.
package app.tasks;

/**
 * No runOnce or cancelable flag, unlike okhttp's Task.
 */
public abstract class ScheduledTask implements Runnable {
    public final String name;
    public TaskGroup queue;

    public ScheduledTask(String name) {
        this.name = name;
    }
}
