/*
 * Opens the picker, waits for the map to render, then moves the camera and polls the zalleno-data
 * GeoJSON source for features by kind and name; the second test points the dataset metadata at an
 * ID the stub service lacks and waits for the error status. Polling interleaves fake main-looper
 * time with real sleeps for the background threads.
 */
package app.mapdata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.map.MapContainerView;
import app.map.model.GeoPoint;
import app.maps.support.SdkUtils;
import cn.zalleno.runnerdemo.MainActivityTest;
import cn.zalleno.runnerdemo.PlacePickerActivity;

/** The map data of the picker's viewport, as MainActivity's 选送货点 opens it. */
@RunWith(RobolectricTestRunner.class)
public class ViewportLoaderTest {

    @Test
    public void mapShowsViewportDataAndFollowsTheCamera() throws Exception {
        PlacePickerActivity picker = MainActivityTest.openPicker("选送货点");
        MapContainerView view = picker.mapView;
        // The camera is only moved once the renderer exists and the view has a width.
        assertTrue(pump(() -> view.renderer != null && view.getWidth() > 0));

        moveTo(picker, 21.6765, 100.0222);
        assertTrue("first viewport", pump(() -> shown(view).containsAll(Set.of(
                "road:勐龙大道", "building:曼飞龙超市", "poi:曼飞龙超市"))));
        // The temple lies outside the first viewport, so its absence shows the data is limited to
        // what the camera covers.
        assertFalse(shown(view).contains("poi:白塔寺"));

        moveTo(picker, 21.6786, 100.0265);
        // The same poll must see the temple and 北环路 once the moved viewport's data is loaded.
        assertTrue("after camera move", pump(() -> shown(view).containsAll(Set.of("poi:白塔寺", "road:北环路"))));
    }

    @Test
    public void datasetTheServiceLacksShowsTheLoadError() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Overwrites DATASET_ID in the app's manifest metadata before the picker reads it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("cn.zalleno.maps.DATASET_ID", "no-such-dataset");
        PlacePickerActivity picker = MainActivityTest.openPicker("选送货点");
        assertTrue(pump(() -> picker.statusText.getText().toString().startsWith("地图加载失败")));
    }

    static void moveTo(PlacePickerActivity picker, double lat, double lng) {
        picker.markerFactory.moveCamera(SdkUtils.wrapWithScale(new GeoPoint(lat, lng), 17f));
    }

    /** kind:name of every feature in the zalleno-data source. */
    static Set<String> shown(MapContainerView view) {
        Set<String> out = new HashSet<>();
        try {
            // Any failure here, such as no style yet, ends in the catch with what was collected,
            // so pump keeps polling instead of throwing.
            String json = ((GeoJsonSource) view.mapLibreMap.getStyle().getSource("zalleno-data")).getGeoJson();
            JSONArray features = new JSONObject(json).getJSONArray("features");
            for (int i = 0; i < features.length(); i++) {
                JSONObject p = features.getJSONObject(i).getJSONObject("properties");
                // optString gives an empty string for a missing key, so such a feature shows as
                // ":name".
                out.add(p.optString("kind") + ":" + p.optString("name"));
            }
        } catch (Exception e) {
            return out;
        }
        return out;
    }

    /** Runs the main looper (fake clock) while the HTTP and worker threads do real work. */
    static boolean pump(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds: 20 s of fake time and at least 8 s of real sleep.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
