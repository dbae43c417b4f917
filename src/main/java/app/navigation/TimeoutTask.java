package app.navigation;

/**
 * Kind 1 is the 30 s route planning timeout on the main thread; kind 0 runs on the progress
 * executor after a stop and drops the tracker. Both do nothing once their version is stale.
 */
public final class TimeoutTask implements Runnable {
    public final NavigationController controller;
    public final long version;
    public final int kind;

    public TimeoutTask(NavigationController controller, long version, int kind) {
        this.controller = controller;
        this.version = version;
        this.kind = kind;
    }

    @Override
    public void run() {
        NavigationController c = controller;
        if (kind == 1) {
            if (c.destroyed || version != c.routeVersion || !c.planningInProgress) return;
            c.cancelPendingRoute();
            c.listener.onRerouteFailed("路线规划超时");
            return;
        }
        if (version == c.navigationVersion) c.tracker = null;
    }
}
