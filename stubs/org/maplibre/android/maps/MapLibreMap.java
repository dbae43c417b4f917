// Stand-in for MapLibre Android's org.maplibre.android.maps.MapLibreMap: keeps the camera, style,
// annotations and listeners; camera changes call the move-started, move and idle listeners (an
// animation ends after its duration on the main looper), and taps on the MapView reach the marker
// and map click listeners.
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.annotations.Marker;
import org.maplibre.android.annotations.MarkerOptions;
import org.maplibre.android.annotations.Polygon;
import org.maplibre.android.annotations.PolygonOptions;
import org.maplibre.android.annotations.Polyline;
import org.maplibre.android.annotations.PolylineOptions;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

public final class MapLibreMap {
    private final MapView view;
    private final Projection projection;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0, new double[4]);
    private double minZoom = 0, maxZoom = 25.5;
    private Style style;
    private long nextAnnotationId;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<OnCameraMoveStartedListener> moveStartedListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> moveListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private Runnable animation;
    private CancelableCallback animationCallback;

    MapLibreMap(MapView view) {
        this.view = view;
        projection = new Projection(this, view);
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public Projection getProjection() { return projection; }
    public CameraPosition getCameraPosition() { return camera; }
    public Style getStyle() { return style; }

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        style = builder.build();
        // Calls back at once, unlike MapLibre, which calls onStyleLoaded after the style loads
        // asynchronously.
        if (callback != null) callback.onStyleLoaded(style);
    }

    public void setMinZoomPreference(double zoom) { minZoom = zoom; }
    public void setMaxZoomPreference(double zoom) { maxZoom = zoom; }

    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double size = projection.worldSize(camera.zoom);
        double[] northWest = Projection.project(new LatLng(bounds.getLatNorth(), bounds.getLonWest()), size);
        double[] southEast = Projection.project(new LatLng(bounds.getLatSouth(), bounds.getLonEast()), size);
        double scale = Math.min(
                (view.getWidth() - padding[0] - padding[2]) / (southEast[0] - northWest[0]),
                (view.getHeight() - padding[1] - padding[3]) / (southEast[1] - northWest[1]));
        LatLng target = Projection.unproject(
                (northWest[0] + southEast[0]) / 2, (northWest[1] + southEast[1]) / 2, size);
        return new CameraPosition(target, camera.zoom + Math.log(scale) / Math.log(2),
                camera.tilt, camera.bearing, camera.padding);
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.getCameraPosition(this);
        if (sameCamera(next)) return;
        cancelTransitions();
        notifyMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION);
        jumpTo(next);
        for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) listener.onCameraIdle();
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CameraPosition next = update.getCameraPosition(this);
        cancelTransitions();
        if (sameCamera(next)) {
            if (callback != null) handler.post(callback::onFinish);
            return;
        }
        notifyMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION);
        animationCallback = callback;
        // Moves in one jump after durationMs, so move listeners fire once, not once per frame as
        // in MapLibre.
        animation = () -> {
            animation = null;
            animationCallback = null;
            jumpTo(next);
            if (callback != null) callback.onFinish();
            for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) listener.onCameraIdle();
        };
        handler.postDelayed(animation, durationMs);
    }

    public void cancelTransitions() {
        if (animation == null) return;
        handler.removeCallbacks(animation);
        CancelableCallback callback = animationCallback;
        animation = null;
        animationCallback = null;
        if (callback != null) callback.onCancel();
    }

    private boolean sameCamera(CameraPosition next) {
        return next.target.getLatitude() == camera.target.getLatitude()
                && next.target.getLongitude() == camera.target.getLongitude()
                && clampZoom(next.zoom) == camera.zoom && next.tilt == camera.tilt
                && next.bearing == camera.bearing;
    }

    private double clampZoom(double zoom) {
        return Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    private void notifyMoveStarted(int reason) {
        for (OnCameraMoveStartedListener listener : new ArrayList<>(moveStartedListeners)) {
            listener.onCameraMoveStarted(reason);
        }
    }

    private void jumpTo(CameraPosition next) {
        camera = new CameraPosition(next.target, clampZoom(next.zoom), next.tilt,
                next.bearing, next.padding == null ? camera.padding : next.padding);
        for (OnCameraMoveListener listener : new ArrayList<>(moveListeners)) listener.onCameraMove();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = options.getMarker();
        marker.setId(nextAnnotationId++);
        markers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    public List<Marker> getMarkers() { return new ArrayList<>(markers); }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = options.getPolyline();
        polyline.setId(nextAnnotationId++);
        polylines.add(polyline);
        return polyline;
    }

    public void removePolyline(Polyline polyline) { polylines.remove(polyline); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = options.getPolygon();
        polygon.setId(nextAnnotationId++);
        polygons.add(polygon);
        return polygon;
    }

    public void removePolygon(Polygon polygon) { polygons.remove(polygon); }
    public List<Polygon> getPolygons() { return new ArrayList<>(polygons); }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { moveStartedListeners.add(listener); }
    public void addOnCameraMoveListener(OnCameraMoveListener listener) { moveListeners.add(listener); }
    public void addOnCameraIdleListener(OnCameraIdleListener listener) { idleListeners.add(listener); }
    public void addOnMapClickListener(OnMapClickListener listener) { clickListeners.add(listener); }
    public void addOnMapLongClickListener(OnMapLongClickListener listener) { longClickListeners.add(listener); }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    /**
     * Both setters ignore their argument, unlike MapLibre, which keeps them for info windows.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { }

    /** A tap on a marker's icon (anchored bottom-centre) goes to the marker listener; any other tap goes to the map click listeners. */
    void onTap(PointF point) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            PointF anchor = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap()
                    : org.maplibre.android.annotations.IconFactory.getInstance(view.getContext()).defaultMarker().getBitmap();
            if (Math.abs(point.x - anchor.x) <= icon.getWidth() / 2f
                    && point.y <= anchor.y && anchor.y - point.y <= icon.getHeight()) {
                // The return value is ignored here; in MapLibre a false result lets the info
                // window open.
                if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
                return;
            }
        }
        LatLng location = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(clickListeners)) {
            if (listener.onMapClick(location)) return;
        }
    }

    void onLongTap(PointF point) {
        LatLng location = projection.fromScreenLocation(point);
        for (OnMapLongClickListener listener : new ArrayList<>(longClickListeners)) {
            if (listener.onMapLongClick(location)) return;
        }
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        boolean onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }
}
