/*
 * Opens the place picker through MainActivityTest and checks the map's start camera and the
 * accuracy ring drawn after 我的位置.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.annotations.Polygon;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.map.model.CameraState;
import cn.zalleno.runnerdemo.MainActivityTest;
import cn.zalleno.runnerdemo.PlacePickerActivity;
import cn.zalleno.runnerdemo.RunnerApp;

/** The map's own rules, as the place picker opened by 选送货点 reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MapContainerViewTest {

    @Test
    public void withoutDraftOrFixTheMapStartsAtTheDemoPoint() {
        ((RunnerApp) RuntimeEnvironment.getApplication()).prefs.edit().remove("draft-destination").apply();
        CameraState camera = MainActivityTest.openPicker("选送货点").markerFactory.getCameraPosition();
        assertEquals(21.67623, camera.target.latitude, 1e-9);
        assertEquals(100.02228, camera.target.longitude, 1e-9);
        assertEquals(15f, camera.zoom, 0f);
    }

    @Test
    public void myLocationDrawsTheAccuracyRing() {
        // Fine location is granted before opening so the button can start locating.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PlacePickerActivity picker = MainActivityTest.openPicker("选送货点");
        MainActivityTest.find(picker.getWindow().getDecorView(), "我的位置").performClick();
        MainActivityTest.fix(21.68, 100.03);
        // The location arrives asynchronously, so the test waits for the pending handle before
        // reading its polygon.
        MainActivityTest.await(() -> picker.pendingHandle != null);
        Polygon ring = picker.pendingHandle.polygon.maplibrePolygon;
        // Five meters over the Earth radius is about 7.85e-7 radians, about 4.50e-5 degrees of
        // latitude above 21.68.
        assertEquals(97, ring.getPoints().size());
        // The ring lies the fix's accuracy (5 m) from the center: due north first.
        assertEquals(21.68 + 5 / 6371000.0 * 180 / Math.PI, ring.getPoints().get(0).getLatitude(), 1e-9);
    }
}
