package app.navigation2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared single-thread executor for the navigation service's file work. */
public final class DelayedTask {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
}
