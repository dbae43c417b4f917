// Stand-in for MapLibre Android's org.maplibre.android.maps.MapView: a FrameLayout that makes its
// MapLibreMap ready on the main looper after onCreate (then runs the getMapAsync callbacks) and
// turns taps and long presses on it into map clicks.
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final MapLibreMap maplibreMap;
    private final List<OnMapReadyCallback> readyCallbacks = new ArrayList<>();
    private boolean ready;
    private boolean destroyed;
    private boolean tapCancelled;
    private float downX, downY;

    public MapView(Context context, MapLibreMapOptions options) {
        super(context);
        maplibreMap = new MapLibreMap(this);
    }

    /**
     * Readiness here comes from a posted task, not from MapLibre's rendering surface being
     * created.
     */
    public void onCreate(Bundle savedInstanceState) {
        new Handler(Looper.getMainLooper()).post(() -> a(this));
    }

    /** The drawing surface is ready: the map becomes ready and the waiting callbacks run. */
    public static void a(MapView view) {
        if (view.destroyed || view.ready) return;
        view.ready = true;
        List<OnMapReadyCallback> callbacks = new ArrayList<>(view.readyCallbacks);
        view.readyCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) callback.onMapReady(view.maplibreMap);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (ready) callback.onMapReady(maplibreMap);
        else readyCallbacks.add(callback);
    }

    /**
     * The lifecycle hooks are empty here, while MapLibre forwards them to its renderer.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        readyCallbacks.clear();
        maplibreMap.cancelTransitions();
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!ready) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tapCancelled = false;
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) tapCancelled = true;
                return true;
            case MotionEvent.ACTION_UP:
                if (!tapCancelled) {
                    PointF point = new PointF(event.getX(), event.getY());
                    // A long tap fires only on release after the timeout; MapLibre fires it while
                    // the finger is still down.
                    if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                        maplibreMap.onLongTap(point);
                    } else {
                        maplibreMap.onTap(point);
                    }
                }
                return true;
            default:
                tapCancelled = true;
                return true;
        }
    }
}
