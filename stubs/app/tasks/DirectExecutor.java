// Stand-in for a library direct executor: runs each command on the calling thread.
package app.tasks;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
