package app.mapdata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.map.MapContainerView;
import app.maps.support.HttpClient;
import app.maps.support.SdkUtils;
import app.ui.MapErrorCallback;
import cn.zalleno.runnerdemo.PlacePickerActivity;
import testsupport.AppSigning;
import testsupport.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewportLoaderTest {

    @Test
    public void mapShowsViewportDataFollowsCameraAndReportsErrors() throws Exception {
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        AppSigning.register(context);
        HttpClient client = SdkUtils.getDefaultClient(context);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapContainerView view = new MapContainerView(activity);
        activity.setContentView(view);
        view.setServiceClient(client);
        PlacePickerActivity picker = new PlacePickerActivity();
        picker.statusText = new TextView(activity);
        view.setOnMapLoadListener(new MapErrorCallback(picker));
        view.createMap(null);
        view.resumeMap();
        view.setActive(true);
        assertTrue(pump(() -> view.mapLibreMap != null && view.renderer != null && view.getWidth() > 0));

        moveTo(view, 21.6765, 100.0222);
        assertTrue("first viewport", pump(() -> shown(view).containsAll(Set.of(
                "road:勐龙大道", "building:曼飞龙超市", "poi:曼飞龙超市"))));
        assertFalse(shown(view).contains("poi:白塔寺"));

        moveTo(view, 21.6786, 100.0265);
        assertTrue("after camera move", pump(() -> shown(view).containsAll(Set.of("poi:白塔寺", "road:北环路"))));

        view.setServiceClient(new HttpClient("https://maps.example", "no-such-dataset", client.identity, null));
        assertTrue("error reported", pump(() -> picker.statusText.getText().toString().startsWith("地图加载失败")));
    }

    static void moveTo(MapContainerView view, double lat, double lng) {
        view.mapLibreMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition(new LatLng(lat, lng), 17, 0, 0, new double[4])));
        view.refreshViewport();
    }

    /** kind:name of every feature in the zalleno-data source. */
    static Set<String> shown(MapContainerView view) {
        Set<String> out = new HashSet<>();
        try {
            String json = ((GeoJsonSource) view.mapLibreMap.getStyle().getSource("zalleno-data")).getGeoJson();
            JSONArray features = new JSONObject(json).getJSONArray("features");
            for (int i = 0; i < features.length(); i++) {
                JSONObject p = features.getJSONObject(i).getJSONObject("properties");
                out.add(p.optString("kind") + ":" + p.optString("name"));
            }
        } catch (Exception e) {
            return out;
        }
        return out;
    }

    /** Runs the main looper (fake clock) while the HTTP and worker threads do real work. */
    static boolean pump(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
