/*
 * Wraps a MapLibre marker so it is removed once, on the main thread, and unregistered from the
 * controller's markerHandles by marker id.
 */
package app.map;

import org.maplibre.android.annotations.Marker;

import app.map.model.GeoPoint;
import cn.zalleno.mapsdk.internal.MarkerIcon;
import cn.zalleno.mapsdk.internal.MarkerOptions2;

public final class MarkerHandle {
  public final MapController map;
  public final Marker marker;
  public final boolean ownsMarker;
  public final GeoPoint markerInfo;
  public boolean enabled;
  public boolean removed;

  public MarkerHandle(MapController map, Marker marker, MarkerOptions2 options, MarkerIcon hitArea) {
    this.map = map;
    this.marker = marker;
    ownsMarker = true;
    marker.getId();
    markerInfo = (GeoPoint) options.position;
    enabled = true;
  }

  public void checkNotRemoved() {
    map.checkMainThread();
    if (removed) throw new IllegalStateException("Marker removed");
  }

  /**
   * Repeat calls return early; the marker is removed from the MapLibre map only when owned, which
   * this constructor always sets.
   */
  public void remove() {
    map.checkMainThread();
    if (removed) return;
    if (ownsMarker) map.map.removeMarker(marker);
    map.markerHandles.remove(marker.getId());
    removed = true;
  }

}
