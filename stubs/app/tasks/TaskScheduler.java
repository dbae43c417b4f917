// Stand-in for okhttp3.internal.concurrent.TaskRunner: a queue of ready tasks run by TaskDispatcher type 5.
package app.tasks;

import cn.zalleno.mapsdk.internal.MarkerIcon;

import java.util.ArrayDeque;
import java.util.logging.Logger;

public class TaskScheduler {
    public static final Logger logger = Logger.getLogger(TaskScheduler.class.getName());
    public final ArrayDeque<ScheduledTask> ready = new ArrayDeque<>();
    public MarkerIcon backend;

    public ScheduledTask nextTask() {
        return ready.poll();
    }

    public static void runTask(TaskScheduler scheduler, ScheduledTask task) {
        task.run();
    }
}
