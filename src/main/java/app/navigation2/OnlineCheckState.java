package app.navigation2;

/** The pending online route check and the outcome of the last one. */
public final class OnlineCheckState {
    public boolean failed;
    public long lastOnlineAt = -1L;
    public RouteSource source = RouteSource.ONLINE;
    public long generation;
    public boolean checkPending;
}
