package cn.zalleno.mapsdk.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import app.delivery.ui.DeliveryOrderInfo;
import app.maps.support.HttpClient;
import app.maps.support.SdkUtils;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.MarkerIcon;
import cn.zalleno.mapsdk.internal.MarkerOptions2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import testsupport.AppSigning;
import testsupport.Fixes;
import testsupport.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DeliveryNavigationServiceTest {
    private static final ZallenoLatLng START = new ZallenoLatLng(21.6762, 100.0195);
    private static final ZallenoLatLng DESTINATION = new ZallenoLatLng(21.6785, 100.0215);

    private DeliveryNavigationService service;
    private final List<String> spoken = new ArrayList<>();
    private long lastFixTime;

    private static DeliveryNaviParams params(long revision, double latitude) {
        DeliveryOrderInfo info = DeliveryNaviParams.builder();
        info.receiverAddress = "task-1";
        info.createdTime = revision;
        info.point = DeliveryPoint.wgs84(latitude, DESTINATION.getLongitude());
        info.vehicleType = DeliveryVehicleType.CAR;
        return new DeliveryNaviParams(info, 0);
    }

    /** Lets background work finish and runs what it posts, with the clock moved by one second. */
    private void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String text = service.controller == null ? null : service.controller.voiceGuidance.currentText;
        if (text != null && (spoken.isEmpty() || !spoken.get(spoken.size() - 1).equals(text))) spoken.add(text);
    }

    /** Drives along the points at 10 m/s, one fix per 10 m, each fix a second apart on the service clock. */
    private void drive(List<ZallenoLatLng> line, double fromMeters, double toMeters) throws InterruptedException {
        Fixes.along(line, 0.0, 10.0, (point, bearing, at) -> {
            if (at >= fromMeters && at <= toMeters) fix(point, bearing);
        });
    }

    private void fix(ZallenoLatLng point, float bearing) throws InterruptedException {
        // The location manager passes a fix only a second after the last one it passed.
        Thread.sleep(Math.max(30L, lastFixTime + 1000L - System.currentTimeMillis()));
        Fixes.listenerIdle();
        ZallenoLocationSample before = service.lastSample;
        Location location = Fixes.moving(point, bearing);
        location.setSpeedAccuracyMetersPerSecond(0.5f);
        location.setBearingAccuracyDegrees(5f);
        lastFixTime = location.getTime();
        Fixes.send(location);
        Fixes.listenerIdle();
        Fixes.awaitProgress(service, before);
        settle();
    }

    private double remaining() {
        return service.progressSnapshot.progress.getRemainingMeters();
    }

    @Test
    public void guidesReroutesAndArrivesAlongStubRoute() throws Exception {
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        AppSigning.register(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The default network reaches the internet, as on a device (rerouting checks it).
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        HttpClient client = new HttpClient("https://maps.example", "town",
                SdkUtils.obtainCachedClient(context, "https://maps.example", "town"), null);
        ZallenoRoute route = new MarkerIcon(client).calculateRoute(START, DESTINATION, 90f, "TIME", null, 15000L);

        MarkerOptions2.provider = null;
        service = Robolectric.setupService(DeliveryNavigationService.class);
        long now = System.currentTimeMillis();
        service.startTask(params(3, DESTINATION.getLatitude()), route,
                new ZallenoLocationSample(START, 5f, 10f, 90f, now, 0.5f, 5f), "nav-key");
        settle();
        assertTrue(service.isNavigating());

        // Revisions: lower is stale, equal with other content conflicts.
        try {
            service.startTask(params(2, DESTINATION.getLatitude()), route, null, "nav-key");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("STALE_TASK_REVISION", e.getMessage());
        }
        try {
            service.startTask(params(3, 21.679), route, null, "nav-key");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("TASK_REVISION_CONFLICT", e.getMessage());
        }

        // Along the first street towards the left turn: progress is published, the distance falls
        // and the turn is handed to the voice guide.
        drive(route.getGeometry(), 10.0, 150.0);
        double early = remaining();
        drive(route.getGeometry(), 160.0, 190.0);
        assertTrue(remaining() < early);
        assertTrue(spoken.toString(), spoken.stream().anyMatch(text -> text.contains("左转")));

        // Straight on past the turn: off the route, a new route is planned from here.
        ZallenoLatLng junction = new ZallenoLatLng(21.6762, 100.0215);
        List<ZallenoLatLng> detour = new ArrayList<>();
        detour.add(junction);
        detour.add(new ZallenoLatLng(21.6762, 100.0245));
        for (int i = 0; i < 12 && service.route == route; i++) drive(detour, 10.0 * (i + 1), 10.0 * (i + 1));
        assertNotSame(route, service.route);

        // Following the new route to its end arrives and ends the task.
        ZallenoRoute reroute = service.route;
        drive(reroute.getGeometry(), 0.0, reroute.getDistanceMeters() + 10.0);
        List<ZallenoLatLng> geometry = reroute.getGeometry();
        ZallenoLatLng end = geometry.get(geometry.size() - 1);
        float bearing = Fixes.bearing(geometry.get(geometry.size() - 2), end);
        for (int i = 0; i < 3 && service.isNavigating(); i++) fix(end, bearing);
        assertFalse(service.isNavigating());
        assertTrue(service.progressSnapshot.progress.hasArrived());
        assertEquals("已到达目的地", service.statusMessage());

        // A new task right after arrival ends the finished one first, so the finished one's stop,
        // due 15 s after its arrival, does not end the new task.
        service.startTask(params(4, DESTINATION.getLatitude()), route, null, "nav-key");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(service.isNavigating());
    }
}
