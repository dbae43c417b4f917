package app.location;

/** Process-wide observer of accepted fixes (ListenerRegistry.listeners), called off the main thread. */
public interface LocationObserver {
    void onLocation(LocationFix fix, LocationUsage usage, long elapsedRealtime);
}
