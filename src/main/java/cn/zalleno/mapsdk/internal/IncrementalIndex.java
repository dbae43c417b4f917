package cn.zalleno.mapsdk.internal;

/** Slot of RoadSegmentIndex for roads added after the index was built; nothing fills it yet. */
public final class IncrementalIndex {
}
