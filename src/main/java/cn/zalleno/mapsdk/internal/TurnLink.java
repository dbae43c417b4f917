package cn.zalleno.mapsdk.internal;

/** An allowed move from one edge onto the next, with its cost and time. */
public final class TurnLink {
    public final long fromEdge;
    public final long toEdge;
    public final double cost;
    public final double duration;

    public TurnLink(long fromEdge, long toEdge, double cost, double duration) {
        this.fromEdge = fromEdge;
        this.toEdge = toEdge;
        this.cost = cost;
        this.duration = duration;
    }
}
