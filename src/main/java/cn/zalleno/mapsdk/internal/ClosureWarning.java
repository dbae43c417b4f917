package cn.zalleno.mapsdk.internal;

/** A closure or construction zone along the route, in metres from the route start. */
public final class ClosureWarning {
    public final long id;
    public final boolean closure;
    public final double startMeters;
    public final double endMeters;

    public ClosureWarning(long id, boolean closure, double startMeters, double endMeters) {
        this.id = id;
        this.closure = closure;
        this.startMeters = startMeters;
        this.endMeters = endMeters;
    }
}
