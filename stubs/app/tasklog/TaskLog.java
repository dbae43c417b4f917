// Stand-in for okhttp3.internal.concurrent.TaskLoggerKt (log and formatDuration).
package app.tasklog;

import app.tasks.ScheduledTask;
import app.tasks.TaskGroup;
import app.tasks.TaskScheduler;

public final class TaskLog {
    public static void log(ScheduledTask task, TaskGroup queue, String message) {
        TaskScheduler.logger.fine(queue.name + " " + message + ": " + task.name);
    }

    public static String formatDuration(long nanos) {
        // Milliseconds only; okhttp also uses s, µs.
        return (nanos + 500_000L) / 1_000_000L + " ms";
    }
}
