/*
 * Wraps a MapLibre map and its view. The constructor builds hidden on-map controls and registers
 * the map listeners. The class turns the app's camera, marker and polyline requests into native
 * calls, and keeps the style's filters, colors and opacities in step with the zoom and a day or
 * night theme. Road GeoJSON is preprocessed statically so that each road gets a maximum width
 * derived from the nearest parallel road. Location fixes pass through updateLocation, then
 * updateTheme and updateLocationOverlay, which rebuild the accuracy circle and dot marker, and may
 * then move the camera according to the tracking mode. Most public entry points call
 * checkMainThread first, so they must run on the main looper before the controller is destroyed.
 */
package app.map;

import static org.maplibre.android.style.expressions.Expression.*;
import static org.maplibre.android.style.layers.PropertyFactory.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.maplibre.android.annotations.Icon;
import org.maplibre.android.annotations.IconFactory;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.annotations.MarkerOptions;
import org.maplibre.android.annotations.Polyline;
import org.maplibre.android.annotations.PolylineOptions;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;

import app.delivery.ui.ClickAction;
import app.delivery.ui.NavigationEventListener;
import app.delivery.ui.NavigationThemeListener;
import app.map2.ComputeFactory;
import app.map2.CopyrightView;
import app.map2.GeoUtils;
import app.map2.RoadWidthExpressions;
import app.map2.ScaleBarView;
import app.map2.SegmentNode;
import app.maps.support.CoordinatePoint;
import app.maps.support.CoordinateSystem;
import app.map.model.AccuracyCircleOptions;
import app.map.model.CameraState;
import app.map.model.GeoPoint;
import app.map.model.PolylineRequest;
import app.map.model.RouteStyle;
import app.picker.MapTapHandler;
import app.maps.coord.CoordinateConverter;
import app.routing.RouteEngine;
import app.util.ThemeHelper;
import app.util.task.TaskDispatcher;
import cn.zalleno.mapsdk.internal.MarkerIcon;
import cn.zalleno.mapsdk.internal.MarkerOptions2;

public final class MapController {
    public final MapLibreMap map;
    public final MapView mapView;
    public final MapUiHelper controls;
    public final PlaceMarkerPreparer iconCache;
    /**
     * Coordinate mode, starting as WGS84. toGeoPoint reads its value to pick the conversion, and
     * setCoordinateConfig refuses to change the system once any overlay exists.
     */
    public MarkerIcon coordinateConfig =
            new MarkerIcon(CoordinateSystem.WGS84);
    /**
     * Requested theme. updateTheme resolves AUTO from the system night mode on each check that
     * passes its throttle.
     */
    public ThemeMode themeSetting = ThemeMode.AUTO;
    /**
     * Theme last applied. It stays null until the first updateTheme, and while it is null the
     * one-second throttle is skipped.
     */
    public ThemeMode appliedTheme;
    /**
     * elapsedRealtime of the last theme check that got past the throttle.
     */
    public long lastThemeCheck;
    /**
     * When set, updateTheme runs this on a theme change instead of re-rendering the cached place
     * icons itself.
     */
    public Runnable pendingIconUpdate;
    public NavigationThemeListener modeListener;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ArrayList markers = new ArrayList<>();
    /**
     * Keyed by native marker id, as filled in by addMarker.
     */
    public final HashMap markerHandles = new HashMap<>();
    /**
     * Holds every polyline added through addPolyline. This list and the other overlay collections
     * must all be empty before the coordinate system can change.
     */
    public final ArrayList polylineHandles = new ArrayList<>();
    public final ArrayList shapes = new ArrayList<>();
    public final ArrayList accuracyOverlays = new ArrayList<>();
    public final ArrayList overlays = new ArrayList<>();
    public String pendingLabel;
    public boolean dirty;
    public boolean pendingRedraw;
    /**
     * Zoom limits handed to the map as preferences in the constructor.
     */
    public final float minZoom = 8f, maxZoom = 22f;
    /**
     * setTracking cancels this on mainHandler and runs it directly.
     */
    public final TaskDispatcher pendingRunnable = new TaskDispatcher(4, this);
    /**
     * A copy of the last validated fix, taken in updateLocation so that later changes to the
     * caller's object do not leak in.
     */
    public Location lastLocation;
    /**
     * Mode, visibility and colors for location tracking. Mode 2 follows every fix, and mode 1
     * centers only once.
     */
    public RouteStyle trackingState = new RouteStyle();
    public boolean tracking;
    public boolean trackingEnabled;
    public boolean pendingRecenter;
    /**
     * Current dot marker and, below, its accuracy circle. Every updateLocationOverlay call
     * disposes of both and recreates them.
     */
    public MarkerHandle locationMarker;
    public CircleOverlay accuracyOverlay;
    public MapTapHandler overlayManager;
    public Object mapLongClickListener, markerClickListener, infoWindowListener;
    public final float iconOpacity = 1f, fillOpacity = 1f;
    /**
     * Cleared by moveCamera and animateCamera.
     */
    public Float pendingZoom;
    /**
     * wasFollowing records that the one-time mode 1 centering has already happened. destroyed
     * makes checkMainThread throw and makes updateTheme return at once.
     */
    public boolean wasFollowing, destroyed;
    public NavigationEventListener gestureListener;
    /**
     * Lagging zoom used by the buildings filter. It is NaN until the first updateFilters call,
     * which then takes the camera zoom as it is.
     */
    public double currentZoom = Double.NaN;

    public MapController(MapLibreMap map, MapView mapView, FrameLayout root,
                         CopyrightView creditLayer) {
        this.map = map;
        this.mapView = mapView;
        // Icon cache that updateTheme later re-renders for day or night.
        iconCache = new PlaceMarkerPreparer(mapView.getContext());
        var view = new FrameLayout(root.getContext());
        view.setClipChildren(false);
        view.setClickable(false);
        // Adds a full-size child container above the map; -1 is MATCH_PARENT for both sides.
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));
        mapView.addOnLayoutChangeListener(new LayoutChangeListener(this));
        // These preferences bound both gestures and camera updates to zoom 8 through 22.
        map.setMinZoomPreference(minZoom);
        map.setMaxZoomPreference(maxZoom);
        float density = root.getResources().getDisplayMetrics().density;
        var scale = new ScaleBarView(root.getContext());
        scale.map = this.map;
        scale.mapView = this.mapView;
        scale.lastCameraPosition = null;
        scale.invalidate();
        // The scale bar is 104 by 28 dp at the bottom left, inset 12 dp. At density 2 that is 208
        // by 56 px with a 24 px margin.
        var scaleParams = new FrameLayout.LayoutParams((int) (104 * density),
                (int) (28 * density), android.view.Gravity.BOTTOM | android.view.Gravity.LEFT);
        int inset = (int) (12 * density);
        scaleParams.setMargins(inset, 0, 0, inset);
        root.addView(scale, scaleParams);
        scale.setVisibility(View.GONE);
        map.addOnCameraMoveListener(new CameraMoveListener(2, scale));
        var zoomControls = new LinearLayout(root.getContext());
        zoomControls.setOrientation(LinearLayout.VERTICAL);
        // Creates one 48 dp square button per symbol (plus, then minus) in a vertical stack. Each
        // click goes to a ClickDispatcher that carries the symbol.
        for (var symbol : new String[]{"+", "\u2212"}) {
            var button = new Button(root.getContext());
            button.setText(symbol);
            // The two buttons get different accessibility content descriptions, chosen by the
            // symbol.
            button.setContentDescription(symbol.equals("+") ? "\u653e\u5927\u5730\u56fe" : "\u7f29\u5c0f\u5730\u56fe");
            button.setOnClickListener(new ClickDispatcher(this, 0, symbol));
            int size = (int) (48 * density);
            zoomControls.addView(button, new LinearLayout.LayoutParams(size, size));
        }
        // -2 is WRAP_CONTENT. The stack sits at the bottom right, 40 dp above the bottom edge.
        var zoomParams = new FrameLayout.LayoutParams(-2, -2, android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT);
        zoomParams.setMargins(0, 0, inset, (int) (40 * density));
        root.addView(zoomControls, zoomParams);
        zoomControls.setVisibility(View.GONE);
        // The locate button sits at the top right, 76 dp down. Like the scale bar and zoom stack
        // it starts hidden, and MapUiHelper receives all three together with the credit layer.
        var locate = new Button(root.getContext());
        locate.setText("\u25ce");
        locate.setTextColor(0xFF2678EE);
        locate.setTextSize(24);
        locate.setContentDescription("\u5b9a\u4f4d\u5230\u5f53\u524d\u4f4d\u7f6e");
        locate.setOnClickListener(new ClickAction(1, this));
        var locateParams = new FrameLayout.LayoutParams((int) (48 * density), (int) (48 * density), android.view.Gravity.TOP | android.view.Gravity.RIGHT);
        locateParams.setMargins(0, (int) (76 * density), inset, 0);
        root.addView(locate, locateParams);
        locate.setVisibility(View.GONE);
        controls = new MapUiHelper(this,
                map.getUiSettings(), scale, zoomControls, locate, creditLayer);
        // The long-click listener receives the screen density along with the map.
        map.addOnMapLongClickListener(new MapLongClickListener(this, map,
                density));
        map.addOnMapClickListener(new MapClickListener(this));
        // Info-window clicks and marker clicks use the same listener class, as two separate
        // instances.
        map.setOnInfoWindowClickListener(new MarkerClickListener(this));
        map.setOnMarkerClickListener(new MarkerClickListener(this));
        // The controller's own camera move and idle callbacks are registered last, after all
        // controls exist.
        map.addOnCameraMoveListener(new CameraMoveListener(1, this));
        map.addOnCameraIdleListener(new CameraIdleListener(1, this));
    }

    /**
     * Converts a CameraMove by taking the first field that is set, in a fixed order: label as a
     * plain recenter, then target as a two-corner bounds fit with padding, then zoom alone, and
     * finally the full position, which must then be non-null. For example, a move with both label
     * and zoom set only recenters and keeps the current zoom.
     */
    public static CameraUpdate toCameraUpdate(CameraMove update) {
        if (update.label != null) {
            GeoPoint target = update.label;
            return CameraUpdateFactory.newLatLng(new LatLng(target.latitude, target.longitude));
        }
        RouteEngine bounds = update.target;
        if (bounds != null) {
            // The RouteEngine's state and owner fields are read as the two corner points. The
            // builder includes both, so their order does not matter.
            GeoPoint first = (GeoPoint) bounds.state;
            GeoPoint second = (GeoPoint) bounds.owner;
            return CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder()
                    .include(new LatLng(first.latitude, first.longitude))
                    .include(new LatLng(second.latitude, second.longitude))
                    .build(), update.padding);
        }
        Float zoom = update.zoom;
        if (zoom != null) {
            return CameraUpdateFactory.zoomTo(zoom.floatValue());
        }
        CameraState state = update.position;
        GeoPoint target = state.target;
        return CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(target.latitude, target.longitude))
                .zoom(state.zoom).tilt(state.tilt).bearing(state.bearing).build());
    }

    /**
     * Copies each point's latitude and longitude into a new LatLng list, keeping the order. An
     * empty input gives an empty list.
     */
    public static ArrayList<LatLng> toLatLngList(ArrayList<GeoPoint> points) {
        ArrayList<LatLng> result = new ArrayList<>();
        for (GeoPoint point : points) {
            result.add(new LatLng(point.latitude, point.longitude));
        }
        return result;
    }

    /**
     * Parses GeoJSON map data, fills in default zoom properties and gives each road
     * a maximum render width at zoom 0 so that it does not overlap nearby roads.
     */
    public static FeatureCollection parseFeatures(String raw) {
        // Null input, or input longer than 8,388,608 characters, is rejected before any parsing.
        if (raw == null || raw.length() > 8388608)
            throw new IllegalArgumentException("Map data must be at most 8M characters");
        var result = FeatureCollection.fromJson(raw);
        // A null features list is also rejected, so the loops below can iterate over it.
        if (result.features() == null || result.features().size() > 20000)
            throw new IllegalArgumentException("Map data must contain at most 20000 features");
        for (var feature : result.features()) {
            // Defaults are set only where the property is absent: a feature with kind "poi" gets
            // minZoom 17, and every other feature gets 14. updateFilters compares these values
            // against the camera zoom.
            if (!feature.hasProperty("minZoom"))
                feature.addNumberProperty("minZoom", feature.hasProperty("kind") && "poi".equals(feature.getStringProperty("kind")) ? 17 : 14);
            // The default of 18 decides where place-icons hand over to poi-labels in
            // updateFilters.
            if (!feature.hasProperty("labelMinZoom"))
                feature.addNumberProperty("labelMinZoom", 18);
        }
        int maxPoints = GeoUtils.maxPacked;
        var roads = new ArrayList<Feature>();
        var lines = new ArrayList<double[][]>();
        for (var feature : result.features())
            if (feature.hasProperty("kind") &&
                    "road".equals(feature.getStringProperty("kind")) &&
                    feature.geometry() instanceof LineString line) {
                // Only LineString roads are collected, with coordinates copied as longitude then
                // latitude. roads and lines stay index-aligned, so a road index below is a
                // position in both lists.
                var path = line.coordinates();
                double[][] array = new double[path.size()][2];
                for (int i = 0; i < path.size(); i++) {
                    array[i][0] = path.get(i).longitude();
                    array[i][1] = path.get(i).latitude();
                }
                roads.add(feature);
                lines.add(array);
            }
        // limits[i] stays infinite unless a close parallel road is found, and an infinite limit
        // means no property is written later.
        var limits = new double[lines.size()];
        Arrays.fill(limits, Double.POSITIVE_INFINITY);
        // The first point of the first non-empty road is the projection origin. If every road is
        // empty, no distances are measured.
        double[] base = lines.stream().map(line -> line.length > 0 ? line[0] : null)
                .filter(Objects::nonNull).findFirst().orElse(null);
        if (base != null) {
            // Local metric projection around the first road point.
            double scale = 111319.490793 * Math.max(.1, Math.cos(Math.toRadians(base[1])));
            // Carries the same cos(latitude) factor. It is used only to turn a metric gap into the
            // stored width value.
            double scaleY = 78271.516964 * Math.max(.1, Math.cos(Math.toRadians(base[1])));
            // start maps a rounded point key to the first road that used it. shared maps it to the
            // roads found there later. join maps a road-pair key to the projected points that pair
            // shares.
            var start = new HashMap<Long, Integer>();
            var shared = new HashMap<Long, List<Integer>>();
            var join = new HashMap<Long, List<double[]>>();
            // Points shared by several roads are joints; closeness near them is ignored.
            for (int i = 0; i < lines.size(); i++)
                for (double[] point : lines.get(i)) {
                    // Rounding to 1e-7 degrees makes points that differ by less than that fall on
                    // the same key.
                    long key = GeoUtils.packKey(
                            (int) Math.round(point[0] * 1e7), (int) Math.round(point[1] * 1e7));
                    Integer first = start.putIfAbsent(key, i);
                    // first is never greater than i because roads are scanned in order. So
                    // packKey(first, i) is lower-index-first, matching the min/max order used when
                    // join is read.
                    if (first != null && first != i) {
                        List<Integer> owners = (List<Integer>) shared.computeIfAbsent(key,
                                new ComputeFactory(0));
                        // A road that passes the same point twice records it once. Each new road
                        // at a joint is paired with the first road and with every road already
                        // listed there.
                        if (!owners.contains(i)) {
                            double[] offset = new double[]{
                                    (point[0] - base[0]) * scale, (point[1] - base[1]) * 111319.490793};
                            ((List<double[]>) join.computeIfAbsent(GeoUtils.packKey(first, i),
                                    new ComputeFactory(1))).add(offset);
                            for (int owner : owners)
                                ((List<double[]>) join.computeIfAbsent(
                                        GeoUtils.packKey(owner, i),
                                        new ComputeFactory(2))).add(offset);
                            owners.add(i);
                        }
                    }
                }
            // Road pieces are bucketed in a 64 m grid and compared with nearby pieces of other roads.
            var grid = new HashMap<Long, List<SegmentNode>>();
            for (int road = 0; road < lines.size(); road++) {
                var path = lines.get(road);
                // Each segment between consecutive points is handled in projected metres relative
                // to base.
                for (int part = 1; part < path.length; part++) {
                    double x1 = (path[part - 1][0] - base[0]) * scale;
                    double y1 = (path[part - 1][1] - base[1]) * 111319.490793;
                    double dx = (path[part][0] - path[part - 1][0]) * scale,
                            dy = (path[part][1] - path[part - 1][1]) * 111319.490793,
                            length = Math.hypot(dx, dy);
                    // Segments shorter than about 6 m, or with a length that is not finite, are
                    // skipped.
                    if (Double.isInfinite(length) || Double.isNaN(length) ||
                            length < 5.99999999) continue;
                    // Pieces are about 40 m long, capped at 256 per segment. A 100 m segment gives
                    // ceil(2.5) = 3 pieces of 33.3 m, while a segment longer than 10,240 m gets
                    // pieces longer than 40 m.
                    int pieces = Math.min(256, Math.max(1, (int) Math.ceil(length / 40)));
                    for (int piece = 0; piece < pieces; piece++) {
                        double px = x1 + dx * piece / pieces;
                        double py = y1 + dy * piece / pieces;
                        double ux = dx / pieces, uy = dy / pieces;
                        var candidate = new SegmentNode();
                        candidate.road = road;
                        candidate.x = px;
                        candidate.y = py;
                        candidate.dirX = ux;
                        candidate.dirY = uy;
                        candidate.length = Math.hypot(ux, uy);
                        // The grid cell is taken from the piece's midpoint, using 64 m cells.
                        int cx = (int) Math.floor((px + ux * .5) / 64);
                        int cy = (int) Math.floor((py + uy * .5) / 64);
                        // Searching the 5 by 5 block around that cell covers at least 128 m each
                        // way. The candidate is added only after this search, so each pair of
                        // pieces is compared once.
                        for (int nx = cx - 2; nx <= cx + 2; nx++)
                            for (int ny = cy - 2; ny <= cy + 2; ny++)
                                for (var existing : grid.getOrDefault(GeoUtils.packKey(nx, ny),
                                        java.util.List.of())) {
                                    // Pieces of the same road never limit each other.
                                    if (candidate.road == existing.road) continue;
                                    // A quick box test on the midpoints. Two 33.3 m pieces are
                                    // skipped if their midpoints differ by more than 40 + 33.3 =
                                    // 73.3 m on either axis.
                                    double reach = 40 + (candidate.length + existing.length) * .5;
                                    if (Math.abs(candidate.x + candidate.dirX * .5 -
                                            existing.x - existing.dirX * .5) > reach ||
                                            Math.abs(candidate.y + candidate.dirY * .5 -
                                                    existing.y - existing.dirY * .5) > reach)
                                        continue;
                                    // Unit direction of the candidate. Its dot product with
                                    // existing's direction is the existing piece's extent along
                                    // the candidate axis.
                                    double tx = candidate.dirX / candidate.length,
                                            ty = candidate.dirY / candidate.length;
                                    double oxUnit = tx * existing.dirX,
                                            oyUnit = ty * existing.dirY;
                                    double minGap;
                                    // Pieces that are nearly perpendicular are ignored: those
                                    // whose extent is below parallelEpsilon times the existing
                                    // length.
                                    if (Math.abs(oxUnit + oyUnit) <
                                            GeoUtils.parallelEpsilon * existing.length) minGap = Double.POSITIVE_INFINITY;
                                    else {
                                        // d1 and d2 are where the existing piece's ends project
                                        // onto the candidate axis. The overlap is clipped to the
                                        // candidate's own span, from 0 to its length.
                                        double diffX = existing.x - candidate.x,
                                                diffY = existing.y - candidate.y;
                                        double d1 = diffX * tx + diffY * ty,
                                                d2 = d1 + oxUnit + oyUnit;
                                        double start2 = Math.max(0, Math.min(d1, d2)),
                                                end2 = Math.min(candidate.length,
                                                Math.max(d1, d2));
                                        // Less than 6 m of side-by-side overlap does not count.
                                        if (end2 - start2 < 6) minGap = Double.POSITIVE_INFINITY;
                                        else {
                                            // e1 and e2 are the signed sideways offsets of the
                                            // existing piece's ends from the candidate line. g1
                                            // and g2 interpolate them at the ends of the overlap.
                                            double e1 = diffX * ty - diffY * tx,
                                                    e2 = e1 + existing.dirX * ty -
                                                    existing.dirY * tx;
                                            double g1 = e1 + (start2 - d1) * (e2 - e1) /
                                                    (d2 - d1),
                                                    g2 = e1 + (end2 - d1) * (e2 - e1) / (d2 - d1);
                                            // Opposite signs mean the pieces cross inside the
                                            // overlap, and an offset under 0.3 m means they touch;
                                            // both give no gap. Otherwise the smaller offset is
                                            // the gap, so offsets of 12 m and 15 m give 12 m.
                                            minGap = g1 * g2 <= 0 ||
                                                    Math.min(Math.abs(g1), Math.abs(g2)) < .3 ?
                                                    Double.POSITIVE_INFINITY :
                                                    Math.min(Math.abs(g1), Math.abs(g2));
                                        }
                                    }
                                    // Only gaps below 40 m count, and only when neither piece is
                                    // near a joint of the two roads. The joint list is looked up
                                    // with the lower-index-first pair key.
                                    if (minGap < 40 &&
                                            !GeoUtils.isNearJoint(candidate, join.get(GeoUtils.packKey(
                                                    Math.min(candidate.road, existing.road),
                                                    Math.max(candidate.road, existing.road)))) &&
                                            !GeoUtils.isNearJoint(existing, join.get(GeoUtils.packKey(
                                                    Math.min(candidate.road, existing.road),
                                                    Math.max(candidate.road, existing.road))))) {
                                        // The gap is scaled by 0.72 and divided by scaleY, so a 20
                                        // m gap gives 14.4 / scaleY. Both roads keep the smallest
                                        // value found.
                                        double value = minGap * .72 / scaleY;
                                        limits[road] = Math.min(limits[road], value);
                                        limits[existing.road] = Math.min(limits[existing.road], value);
                                    }
                                }
                        ((List<SegmentNode>) grid.computeIfAbsent(GeoUtils.packKey(cx, cy),
                                new ComputeFactory(3))).add(candidate);
                    }
                }
            }
        }
        // Any earlier renderMaxWidthZ0 is removed first, so roads without a finite limit carry
        // none.
        for (int i = 0; i < roads.size(); i++) {
            var feature = roads.get(i);
            feature.removeProperty("renderMaxWidthZ0");
            if (!Double.isInfinite(limits[i]) && !Double.isNaN(limits[i]))
                feature.addNumberProperty("renderMaxWidthZ0", limits[i]);
        }
        // Returns the same collection, changed in place.
        return result;
    }

    /**
     * Adds a native marker for the wrapped options and returns a handle that is tracked in
     * markerHandles.
     */
    public final MarkerHandle addMarker(final MarkerOptions2 opts) {
        checkMainThread();
        // A position is required. A null icon keeps the native default icon, and the snippet is
        // always empty.
        GeoPoint wgs = Objects.requireNonNull((GeoPoint) opts.position, "Marker position required");
        MarkerIcon coord = (MarkerIcon) opts.icon;
        MarkerOptions nativeOptions = new MarkerOptions()
                .position(new LatLng(wgs.latitude, wgs.longitude))
                .title((String) opts.title).snippet("");
        if (coord != null) nativeOptions.icon(createIcon(coord));
        Marker marker = map.addMarker(nativeOptions);
        MarkerHandle handle = new MarkerHandle(this, marker, opts, coord);
        // The handle is registered by marker id before checkNotRemoved runs. If that check throws, the
        // handle is removed again before the exception is rethrown.
        markerHandles.put(marker.getId(), handle);
        try {
            handle.checkNotRemoved();
        } catch (RuntimeException e) {
            handle.remove();
            throw e;
        }
        return handle;
    }

    public final PolylineWrapper addPolyline(final PolylineRequest request) {
        checkMainThread();
        // The request's points are copied first, so later changes to the request's list do not
        // affect this call.
        ArrayList<GeoPoint> pts = new ArrayList<>(request.points);
        // Fewer than two points is rejected before anything is added to the map.
        if (pts.size() < 2) throw new IllegalArgumentException("Polyline needs two points");
        PolylineOptions o = new PolylineOptions()
                .addAll(toLatLngList(pts)).color(request.color).width(request.width);
        Polyline nativePolyline = map.addPolyline(o);
        PolylineWrapper p = new PolylineWrapper(this, nativePolyline);
        // Tracked here so setCoordinateConfig can see that a polyline exists.
        polylineHandles.add(p);
        return p;
    }

    public final void animateCamera(CameraMove update, long durationMs, CameraTarget target) {
        checkMainThread();
        // Only 1 to 60,000 ms is accepted, which also makes the int cast below lossless.
        if (durationMs <= 0 || durationMs > 60_000)
            throw new IllegalArgumentException("Duration 1\u201360000 ms");
        // A move requested here replaces any pending zoom.
        pendingZoom = null;
        CameraUpdate u = toCameraUpdate(update);
        CameraCallback callback = new CameraCallback(this, target);
        map.animateCamera(u, (int) durationMs, callback);
    }

    /**
     * Rebuilds the zoom-dependent filters on the style's layers. Without a loaded style it does
     * nothing, and layers missing from the style are skipped.
     */
    public final void updateFilters() {
        Style s = map.getStyle();
        if (s == null) return;
        // log(1.1)/log(2) is about 0.1375 zoom levels. Zooming in is taken at once. Zooming out
        // from 16 to 15.9 keeps 16, while zooming out to 15.5 gives 15.6375.
        double z = map.getCameraPosition().zoom;
        // The building zoom follows zooming out only with a small lag, so buildings do not flicker.
        currentZoom = Double.isNaN(currentZoom) || z >= currentZoom ?
                z : Math.min(currentZoom,
                z + Math.log(1.1) / Math.log(2));
        // Buildings show once currentZoom reaches footprintMinZoom, or 15 where that property is
        // absent.
        FillLayer b = (FillLayer) s.getLayer("buildings");
        if (b != null) b.setFilter(all(
                eq(get("kind"), literal("building")),
                lte(coalesce(get("footprintMinZoom"), literal(15)),
                        literal(currentZoom))));
        CircleLayer p = (CircleLayer) s.getLayer("pois");
        if (p != null) p.setFilter(all(
                eq(get("kind"), literal("poi")),
                lte(get("minZoom"), literal(z))));
        // An icon shows only while its feature has no label or the zoom is below labelMinZoom, and
        // poi-labels show from labelMinZoom up. With the default of 18, a labelled place shows its
        // icon at 17.5 and its label at 18.
        SymbolLayer i = (SymbolLayer) s.getLayer("place-icons");
        if (i != null) i.setFilter(all(
                has("zallenoIcon"), lte(get("minZoom"), literal(z)),
                any(not(has("zallenoLabel")),
                        lt(literal(z), get("labelMinZoom")))));
        // Road fill and road casing use the same filter.
        for (String layer : new String[]{"roads","roads-casing"}) {
            LineLayer r = (LineLayer) s.getLayer(layer);
            if (r != null) r.setFilter(all(
                    eq(get("kind"), literal("road")),
                    lte(get("minZoom"), literal(z))));
        }
        SymbolLayer l = (SymbolLayer) s.getLayer("poi-labels");
        if (l != null) l.setFilter(all(
                has("zallenoLabel"), lte(get("labelMinZoom"), literal(z))));
    }

    public final void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Call on the main thread");
        // The thread is checked first, so a call from another thread reports the thread error even
        // after destroy.
        if (destroyed) throw new IllegalStateException("Map destroyed");
    }

    public final CameraState getCameraPosition() {
        checkMainThread();
        CameraPosition p = map.getCameraPosition();
        // The doubles from the native camera position are narrowed to float.
        return new CameraState(new GeoPoint(
                p.target.getLatitude(), p.target.getLongitude()),
                (float) p.zoom, (float) p.tilt, (float) p.bearing);
    }

    public final GeoPoint toGeoPoint(Location l) {
        CoordinatePoint point;
        // WGS84 mode uses toWgs84Point, and every other mode uses toMapPoint.
        if ((CoordinateSystem) coordinateConfig.value == CoordinateSystem.WGS84)
            point = CoordinateConverter.toWgs84Point(l.getLatitude(), l.getLongitude());
        else point = CoordinateConverter.toMapPoint(l.getLatitude(), l.getLongitude());
        return new GeoPoint(point.latitude, point.longitude);
    }

    public final Icon createIcon(MarkerIcon icon) {
        IconFactory factory = IconFactory.getInstance(mapView.getContext());
        // A null icon gives the factory's default marker. Otherwise the bitmap is copied as an
        // immutable ARGB_8888 bitmap, so the caller may recycle its own bitmap afterwards.
        if (icon == null) return factory.defaultMarker();
        IconFactory bitmapFactory = IconFactory.getInstance(mapView.getContext());
        return bitmapFactory.fromBitmap(
                ((Bitmap) icon.value).copy(Bitmap.Config.ARGB_8888, false));
    }

    public final void moveCamera(CameraMove update) {
        checkMainThread();
        pendingZoom = null;
        map.moveCamera(toCameraUpdate(update));
    }

    /**
     * Resolves the wanted theme and acts only when it differs from the applied one. It then
     * recolors the style layers, refreshes place icons, themes the on-map controls and finally
     * notifies modeListener.
     */
    public final void updateTheme(boolean force) {
        if (destroyed) return;
        long now = SystemClock.elapsedRealtime();
        // Without force, a check within 1000 ms of the last one is skipped once a theme has been
        // applied. Calls at 0, 600 and 1200 ms run the first and third.
        if (!force && now - lastThemeCheck < 1000 && appliedTheme != null)
            return;
        lastThemeCheck = now;
        ThemeMode current = themeSetting;
        if (current == ThemeMode.AUTO)
            current = ThemeHelper.isNightMode(mapView.getContext()) ? ThemeMode.NIGHT :
                    ThemeMode.DAY;
        // An unchanged theme returns here, so nothing is recolored.
        if (current == appliedTheme) return;
        appliedTheme = current;
        boolean night = current == ThemeMode.NIGHT;
        // Layer colors are set only when a style is loaded.
        Style style = map.getStyle();
        if (style != null) {
            String background = night ? "#18232d" : "#f1f3f4";
            String building = night ? "#2b3742" : "#e5e8ec";
            String buildingOutline = night ? "#384550" : "#d4d9df";
            String casing = night ? "#52606c" : "#ccd4da";
            // Night uses a single road color. Day picks a color by the class property, with white
            // for any class not listed.
            Expression roadColor = night ?
                    literal("#75838f") :
                    match(get("class"),
                            literal("motorway"), literal("#fff0c9"),
                            literal("motorway_link"), literal("#fff0c9"),
                            literal("trunk"), literal("#fff0c9"),
                            literal("trunk_link"), literal("#fff0c9"),
                            literal("primary"), literal("#fff5d9"),
                            literal("primary_link"), literal("#fff5d9"),
                            literal("secondary"), literal("#fffbed"),
                            literal("secondary_link"), literal("#fffbed"),
                            literal("service"), literal("#dce1e5"),
                            literal("footway"), literal("#c8d5c5"),
                            literal("path"), literal("#c8d5c5"),
                            literal("#ffffff"));
            Layer layer = style.getLayer("background");
            if (layer != null) layer.setProperties(backgroundColor(background));
            layer = style.getLayer("buildings");
            if (layer != null) layer.setProperties(
                    fillColor(building), fillOutlineColor(buildingOutline));
            // Casing and fill take their widths from buildWidthExpression with true and false
            // respectively, both with round caps and joins.
            layer = style.getLayer("roads-casing");
            if (layer != null) layer.setProperties(
                    lineColor(casing), lineWidth(RoadWidthExpressions.buildWidthExpression(true)),
                    lineCap("round"), lineJoin("round"),
                    lineRoundLimit(1f));
            layer = style.getLayer("roads");
            if (layer != null) layer.setProperties(
                    lineColor(roadColor),
                    lineWidth(RoadWidthExpressions.buildWidthExpression(false)),
                    lineCap("round"), lineJoin("round"),
                    lineRoundLimit(1f));
            layer = style.getLayer("pois");
            if (layer != null) layer.setProperties(
                    circleColor(night ? "#b0c5d5" : "#91a5ba"), circleStrokeColor(night ?
                    "#101f2d" : "#ffffff"));
        }
        // If an icon update is pending, the night flag is stored, paused is raised when the flag
        // changed, and that runnable does the work. Otherwise icons are re-rendered here, but only
        // with a loaded style and only when night changed or an earlier render was left paused.
        Runnable pending = pendingIconUpdate;
        if (pending != null) {
            if (iconCache.released != night) iconCache.paused = true;
            iconCache.released = night;
            pending.run();
        } else if ((iconCache.released != night || iconCache.paused) && style != null) {
            iconCache.released = night;
            MarkerOptions2 base = iconCache.loadMarkerArt();
            // Each artCache entry maps a key, which is rendered into a bitmap, to the style image
            // id that the bitmap replaces.
            for (Map.Entry entry : (Set<Map.Entry>) iconCache.artCache.entrySet()) {
                Bitmap bitmap = PlaceMarkerPreparer.renderMarkerBitmap(
                        (String) entry.getKey(), iconCache.released, base);
                style.addImage((String) entry.getValue(), bitmap);
                bitmap.recycle();
            }
            // Clearing paused marks the icons as matching the current theme.
            iconCache.paused = false;
        }
        // The scale bar is themed only when the layout view is a ScaleBarView.
        if (controls.lineLayoutView instanceof ScaleBarView)
            ((ScaleBarView) controls.lineLayoutView)
                    .setNight(night);
        ((CopyrightView) controls.iconIds).applyTheme(night);
        MapUiHelper.applyDarkTheme(
                (View) controls.containerView, night);
        MapUiHelper.applyDarkTheme(
                (View) controls.secondaryIconIds, night);
        // The style is read again before the opacities are set.
        style = map.getStyle();
        if (style != null) {
            // Icon opacity is iconOpacity times each feature's displayOpacity, or times 1 where
            // that property is absent.
            for (var id : new String[]{"place-icons","poi-labels"}) {
                var layer = style.getLayer(id);
                if (layer instanceof SymbolLayer) layer.setProperties(iconOpacity(product(
                        literal(iconOpacity), coalesce(get("displayOpacity"),
                                literal(1)))));
            }
            var buildings = style.getLayer("buildings");
            if (buildings instanceof FillLayer) buildings.setProperties(fillOpacity(fillOpacity));
            var pois = style.getLayer("pois");
            if (pois instanceof CircleLayer) pois.setProperties(
                    circleOpacity(iconOpacity), circleStrokeOpacity(iconOpacity));
        }
        // The listener gets the resolved mode, which is never AUTO.
        if (modeListener != null)
            modeListener.applyThemeMode(current);
    }

    /**
     * Removes the previous dot and circle. New ones are drawn only when tracking is on,
     * trackingState.visible is set and a fix exists.
     */
    public final void updateLocationOverlay() {
        if (locationMarker != null) {
            locationMarker.remove();
            locationMarker = null;
        }
        if (accuracyOverlay != null) {
            accuracyOverlay.dispose();
            accuracyOverlay = null;
        }
        if (!tracking || !trackingState.visible || lastLocation == null)
            return;
        GeoPoint view = toGeoPoint(lastLocation);
        AccuracyCircleOptions accuracyCircleOptions = new AccuracyCircleOptions();
        accuracyCircleOptions.center = view;
        // The accuracy radius is at least 0.1, so a zero accuracy still gives a circle.
        accuracyCircleOptions.setRadius(Math.max(.1, lastLocation.getAccuracy()));
        accuracyCircleOptions.fillColor = trackingState.accuracyFillColor;
        accuracyCircleOptions.strokeColor = trackingState.accuracyStrokeColor;
        accuracyCircleOptions.setStrokeWidth(trackingState.strokeWidth);
        checkMainThread();
        CircleOverlay overlay = new CircleOverlay(this, accuracyCircleOptions);
        // While this circle is registered in accuracyOverlays, the coordinate system cannot
        // change.
        accuracyOverlays.add(overlay);
        accuracyOverlay = overlay;
        // Location dot: white disc with a colored center.
        int size = Math.round(20 * mapView.getResources().getDisplayMetrics().density);
        Bitmap dot = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dot);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(0xffffffff);
        // At density 3 the bitmap is 60 px, the white disc has radius 30 and the colored center
        // has radius 21.
        float center = size / 2f;
        canvas.drawCircle(center, center, center, paint);
        paint.setColor(trackingState.indicatorColor);
        canvas.drawCircle(center, center, size * .35f, paint);
        MarkerOptions2 opts = new MarkerOptions2(7);
        opts.position = view;
        opts.icon = new MarkerIcon(dot);
        locationMarker = addMarker(opts);
        // Recycling here is allowed because createIcon made its own copy of the bitmap inside
        // addMarker.
        dot.recycle();
    }

    public final void setCoordinateConfig(MarkerIcon config) {
        checkMainThread();
        // The coordinate mode can only change while the map holds no overlays.
        if ((CoordinateSystem) config.value != (CoordinateSystem) coordinateConfig.value &&
                (!markerHandles.isEmpty() || !polylineHandles.isEmpty() ||
                        !shapes.isEmpty() || !accuracyOverlays.isEmpty()))
            throw new IllegalStateException("Recreate the map to change coordinate mode");
        // Setting the same coordinate system is always allowed, even while overlays exist.
        coordinateConfig = config;
    }

    /**
     * Drops a pending recenter and ends mode 1's one-time centering, so location fixes no longer
     * move the camera unless the style follows (mode 2).
     */
    public final void stopTracking() {
        checkMainThread();
        pendingRecenter = false;
        wasFollowing = true;
    }

    /**
     * Stores the flag that updateLocation reads and cancels queued runs of the dispatcher on the
     * main handler. When enabling, it also runs the dispatcher once at once.
     */
    public final void setTracking(boolean enabled) {
        trackingEnabled = enabled;
        mainHandler.removeCallbacks(pendingRunnable);
        if (enabled) pendingRunnable.run();
    }

    public final void updateLocation(Location location) {
        checkMainThread();
        double latitude = location.getLatitude(), longitude = location.getLongitude();
        // Coordinates must be finite, with latitude within ±90 and longitude within ±180.
        if (Double.isNaN(latitude) || Double.isInfinite(latitude) || Double.isNaN(longitude) ||
                Double.isInfinite(longitude) || Math.abs(latitude) > 90 ||
                Math.abs(longitude) > 180) throw new IllegalArgumentException("Invalid WGS84 coordinate");
        // Accuracy must be present, finite and between 0 and 1,000,000.
        if (!location.hasAccuracy() || Float.isInfinite(location.getAccuracy()) ||
                Float.isNaN(location.getAccuracy()) || location.getAccuracy() < 0 ||
                location.getAccuracy() > 1_000_000)
            throw new IllegalArgumentException("Invalid accuracy");
        lastLocation = new Location(location);
        // This theme check is throttled, so frequent fixes recheck night mode at most once a
        // second.
        updateTheme(false);
        // Runs even when tracking is off, in which case it only removes the old dot and circle.
        updateLocationOverlay();
        if (tracking) {
            // Mode 2 keeps following the location, mode 1 centers on it only once.
            int mode = trackingState.mode;
            // In mode 1, the first fix while wasFollowing is false centers the map and sets
            // wasFollowing. Later fixes leave the camera alone unless pendingRecenter is set.
            // trackingEnabled false blocks every recenter.
            if (trackingEnabled && (pendingRecenter || mode == 2 ||
                    mode == 1 && !wasFollowing)) {
                wasFollowing = true;
                pendingRecenter = false;
                GeoPoint target = toGeoPoint(location);
                // Only label is set, so toCameraUpdate produces a plain recenter at the current
                // zoom.
                CameraMove update = new CameraMove(null, null);
                update.label = target;
                moveCamera(update);
            }
        }
    }
}
