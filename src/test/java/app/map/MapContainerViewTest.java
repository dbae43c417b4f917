package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.annotations.Polygon;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.map.model.AccuracyCircleOptions;
import app.map.model.CameraState;
import app.map.model.GeoPoint;
import app.map.model.PolylineRequest;
import cn.zalleno.mapsdk.internal.MarkerOptions2;

@RunWith(RobolectricTestRunner.class)
public class MapContainerViewTest {

    @Test
    public void readyControllerDrawsMovesAndTakesTaps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapContainerView view = new MapContainerView(activity);
        activity.setContentView(view);
        view.createMap(null);
        shadowOf(Looper.getMainLooper()).idle();
        MapController controller = view.getMap();
        assertNotNull(controller);
        MapLibreMap map = controller.map;
        // The style callback moved the camera to the demo start point at zoom 15.
        assertEquals(21.67623, controller.getCameraPosition().target.latitude, 1e-9);
        assertEquals(15f, controller.getCameraPosition().zoom, 0f);

        int[] cameraEvents = new int[3];
        map.addOnCameraMoveStartedListener(reason -> cameraEvents[0]++);
        map.addOnCameraMoveListener(() -> cameraEvents[1]++);
        map.addOnCameraIdleListener(() -> cameraEvents[2]++);
        controller.moveCamera(new CameraUpdate2(new CameraState(new GeoPoint(21.68, 100.03), 16f, 0f, 0f), null));
        assertEquals(1, cameraEvents[0]);
        assertEquals(1, cameraEvents[1]);
        assertEquals(1, cameraEvents[2]);
        assertEquals(100.03, controller.getCameraPosition().target.longitude, 1e-9);
        assertEquals(16f, controller.getCameraPosition().zoom, 0f);

        MarkerOptions2 options = new MarkerOptions2(7);
        options.position = new GeoPoint(21.68, 100.03);
        options.title = "pickup";
        controller.addMarker(options);
        assertEquals(1, map.getMarkers().size());

        PolylineRequest line = new PolylineRequest();
        ArrayList<GeoPoint> points = new ArrayList<>();
        points.add(new GeoPoint(21.68, 100.03));
        points.add(new GeoPoint(21.681, 100.031));
        line.setPoints(points);
        line.color = 0xFF1268E5;
        line.width(7f);
        controller.addPolyline(line);
        assertEquals(0xFF1268E5, map.getPolylines().get(0).getColor());

        AccuracyCircleOptions circle = new AccuracyCircleOptions();
        circle.center = new GeoPoint(21.68, 100.03);
        circle.setRadius(50);
        circle.fillColor = 0x220000FF;
        circle.strokeColor = 0xFF0000FF;
        circle.setStrokeWidth(1f);
        new CircleOverlay(controller, circle);
        Polygon ring = map.getPolygons().get(0);
        assertEquals(97, ring.getPoints().size());
        // The ring lies 50 m from the center: 0.00045 degrees of latitude due north.
        assertEquals(21.68 + 50 / 6371000.0 * 180 / Math.PI, ring.getPoints().get(0).getLatitude(), 1e-9);
        assertEquals(2, map.getPolylines().size());

        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 600);
        List<LatLng> clicks = new ArrayList<>();
        map.addOnMapClickListener(point -> clicks.add(point));
        tap(view, 300, 400);
        assertEquals(1, clicks.size());
        float density = activity.getResources().getDisplayMetrics().density;
        double worldSize = 512 * density * Math.pow(2, 16);
        assertEquals(100.03 + 100 / worldSize * 360, clicks.get(0).getLongitude(), 1e-9);
        PointF back = map.getProjection().toScreenLocation(clicks.get(0));
        assertEquals(300f, back.x, 0.01f);
        assertEquals(400f, back.y, 0.01f);
    }

    static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, x, y, 0));
    }
}
