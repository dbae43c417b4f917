package cn.zalleno.mapsdk.internal;

/** Dijkstra queue entry, ordered by cost. */
public final class QueueEntry {
    public final double cost;
    public final long edgeId;

    public QueueEntry(double cost, long edgeId) {
        this.cost = cost;
        this.edgeId = edgeId;
    }
}
