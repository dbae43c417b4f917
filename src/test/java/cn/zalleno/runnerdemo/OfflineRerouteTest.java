package cn.zalleno.runnerdemo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.os.Looper;

import app.delivery.ui.LocationClient;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationService;
import cn.zalleno.mapsdk.internal.MarkerOptions2;
import cn.zalleno.mapsdk.internal.RouteUtils;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.geometry.LatLng;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import testsupport.AppSigning;
import testsupport.Fixes;
import testsupport.StubServer;

/** Navigation from MainActivity's 导航: the graph is downloaded while online, the reroute is made offline. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRerouteTest {
    private RunnerApp app;
    // The rider starts at the west end of 勐龙大道, west of the pickup point on the same road.
    private double lat = 21.6762, lng = 100.0192;

    @Test
    public void downloadsTheGraphOnlineAndReroutesOfflineWhenTheServerIsGone() throws Exception {
        StubServer.start();
        app = (RunnerApp) RuntimeEnvironment.getApplication();
        AppSigning.register(app);
        MarkerOptions2.provider = null;
        app.locationTracker = new LocationClient(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DeliveryNavigationService service = Robolectric.buildService(DeliveryNavigationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DeliveryNavigationService.class), service.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.find(main.getWindow().getDecorView(), "创建订单").performClick();
        MainActivityTest.await(() -> app.session != null);
        MainActivityTest.find(main.getWindow().getDecorView(), "导航").performClick();
        // Frames come with the clock (a running map animation would otherwise move it on by seconds).
        ShadowChoreographer.setPaused(true);
        DeliveryNavigationActivity screen = Robolectric.buildActivity(DeliveryNavigationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // Waiting at the start, navigating: the routing graph, then the corridor maps arrive.
        File corridors = new File(app.getFilesDir(), "route-corridors");
        drive(0.0, 0.0, 90f, () -> service.isNavigating() && files(corridors) > 0);
        assertTrue(files(new File(app.getFilesDir(), "offline-routing-graphs")) > 0);
        ZallenoRoute online = service.route;

        // Without the server, east to 西街 and south into it, off the route.
        StubServer.stop();
        try {
            drive(0.0, 0.0001, 90f, () -> lng >= 100.0200);
            drive(-0.0001, 0.0, 180f, () -> service.route != online);
        } finally {
            StubServer.start();
        }
        ZallenoRoute offline = service.route;
        assertTrue(offline == service.offlineRoute);
        List<ZallenoLatLng> line = offline.getGeometry();
        JSONObject pickup = app.session.optJSONObject("merchant");
        assertTrue(RouteUtils.haversineDistance(line.get(0), new ZallenoLatLng(lat, lng)) < 40);
        assertTrue(RouteUtils.haversineDistance(line.get(line.size() - 1),
                new ZallenoLatLng(pickup.optDouble("latitude"), pickup.optDouble("longitude"))) < 30);
        // The navigation screen draws it.
        drive(0.0, 0.0, 180f, () -> screen.lastRoute == offline && screen.routePolyline.maplibrePolyline.getPoints().size() == line.size());
        LatLng drawn = screen.routePolyline.maplibrePolyline.getPoints().get(0);
        assertTrue(RouteUtils.haversineDistance(new ZallenoLatLng(drawn.getLatitude(), drawn.getLongitude()), line.get(0)) < 1);
    }

    /** One fix a second from the location manager, moved by the step each time, until done holds. */
    private void drive(double latStep, double lngStep, float bearing, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 120 && !done.getAsBoolean(); i++) {
            lat += latStep;
            lng += lngStep;
            Fixes.send(Fixes.moving(new ZallenoLatLng(lat, lng), bearing));
            Fixes.listenerIdle();
            // The fix's own progress comes in before the clock moves on.
            Fixes.awaitProgress(NavigationForegroundService.activeService, null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static int files(File dir) {
        File[] children = dir.listFiles();
        int count = 0;
        if (children != null) for (File child : children) count += child.isDirectory() ? files(child) : 1;
        return count;
    }
}
