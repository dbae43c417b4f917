package navigation;

/** The online route check in flight; results of an older checkId are ignored. */
public final class RouteCheckState {
    public boolean pending;
    public long checkId;
}
