/*
 * Turns an object into a double according to kind: each kind casts the argument to one type and
 * reads one numeric field, except kind 7, which parses a string.
 */
package cn.zalleno.mapsdk.internal;

import app.mapdata.ViewportState;

import java.util.function.ToDoubleFunction;

public final class ValueExtractor
    implements ToDoubleFunction<Object> {
  public final int kind;

  public ValueExtractor(int kind) {
    this.kind = kind;
  }

  @Override
  public final double applyAsDouble(Object value) {
    // Kinds 1 and 2, kinds 4 and 5, and kind 8 and every other value read the same field; an
    // argument of the wrong type throws ClassCastException.
    switch (this.kind) {
      case 0: return ((QueueEntry) value).cost;
      case 1: return ((RouteStep) value).trigger;
      case 2: return ((RouteStep) value).trigger;
      case 3: return ((ValueRange) value).minLimit;
      case 4: return ((FrameMetric) value).value;
      case 5: return ((FrameMetric) value).value;
      case 6: return ((RoadCandidate) value).score;
      case 7: return Double.parseDouble((String) value);
      case 8: return ((ViewportState) value).zoomLevel;
      default: return ((ViewportState) value).zoomLevel;
    }
  }
}
