// Stand-in for okhttp3.internal.concurrent.TaskQueue.
package app.tasks;

/**
 * Holds only a name, unlike okhttp's TaskQueue.
 */
public class TaskGroup {
    public final String name;

    public TaskGroup(String name) {
        this.name = name;
    }
}
