package app.navigation2;

/** Online/offline state of the route service, for the background online check of an offline route. */
public final class RouteHealth {
    public CueTimer state = CueTimer.ONLINE, status = CueTimer.ONLINE;
    public long stateSince = -1L;
    public boolean offline;
    public long onlineSince = -1L;
    public boolean checking;
    public long lastCheckAt = -30_000L;
    public long epoch;
    public boolean recheckRequired;
}
