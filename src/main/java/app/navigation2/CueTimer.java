package app.navigation2;

/** Online state of the route service. */
public enum CueTimer {
    ONLINE,
    OFFLINE,
    CHECKING
}
