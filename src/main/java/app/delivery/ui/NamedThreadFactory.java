/*
 * Creates threads for executors, with kind selecting a fixed thread name and setup. Kinds 1, 8, 9
 * and 10 make daemon threads, which do not keep the JVM alive on their own. Kinds 2, 11, 12 and 13
 * wrap the task in PriorityRunnable with arguments 0, 2, 3 and 1. The other kinds make plain
 * non-daemon threads. Any kind outside 0 to 13, including negative values, gets the default name.
 */
package app.delivery.ui;

import app.map.PriorityRunnable;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    /**
     * Chosen once at construction; every thread from one factory gets the same name, so the name
     * does not tell individual threads apart.
     */
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                return new Thread(runnable, "NimbusDeliveryRouteView");
            case 1:
                Thread observerThread = new Thread(runnable, "nimbus-location-observers");
                observerThread.setDaemon(true);
                return observerThread;
            case 2:
                return new Thread(new PriorityRunnable(runnable, 0), "NimbusMapPrepare");
            case 3:
                return new Thread(runnable, "NimbusNavi-planner");
            case 4:
                return new Thread(runnable, "NimbusNavi-road-index");
            case 5:
                return new Thread(runnable, "NimbusVoice-plan");
            case 6:
                return new Thread(runnable, "NimbusVoice-audio");
            case 7:
                return new Thread(runnable, "NimbusVoice-release");
            case 8:
                Thread corridorThread = new Thread(runnable, "navigation-corridor-preparation");
                corridorThread.setDaemon(true);
                return corridorThread;
            case 9:
                Thread graphThread = new Thread(runnable, "navigation-graph-preparation");
                graphThread.setDaemon(true);
                return graphThread;
            case 10:
                Thread diagnosticsThread = new Thread(runnable, "location-diagnostics");
                diagnosticsThread.setDaemon(true);
                return diagnosticsThread;
            case 11:
                return new Thread(new PriorityRunnable(runnable, 2), "NimbusViewportMerge");
            case 12:
                return new Thread(new PriorityRunnable(runnable, 3), "NimbusOfflineMap");
            case 13:
                return new Thread(new PriorityRunnable(runnable, 1), "NimbusViewportCache");
            default:
                return new Thread(runnable, "RunnerUpload");
        }
    }
}
