package app.navigation2;

/** Where the current route came from. */
public enum RouteSource {
    ONLINE,
    OFFLINE
}
