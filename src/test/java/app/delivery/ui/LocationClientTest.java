package app.delivery.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;


import app.location.LocationFix;
import app.location.LocationTracker;
import app.location.PlatformSource;
import app.routing.RouteEngine;
import app.tracking.DispatchAdapter;

import cn.zalleno.mapsdk.delivery.DeliveryLocationService;
import cn.zalleno.mapsdk.delivery.DeliveryPoint;
import cn.zalleno.mapsdk.internal.MarkerOptions2;
import cn.zalleno.runnerdemo.RunnerApp;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationClientTest {
    private static final double LAT = 21.67623, LNG = 100.02228;
    private RunnerApp app;
    private LocationClient client;
    private RouteEngine result;
    private LocationFailure failure;
    private int fixes;

    @Before
    public void setUp() {
        app = (RunnerApp) RuntimeEnvironment.getApplication();
        // The provider is a process-wide singleton; each test gets one bound to its own context.
        MarkerOptions2.provider = null;
        DeliveryLocationService.activeStopCallbacks.clear();
        client = new LocationClient(app);
    }

    private void grant() {
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private LocationCallback collect() {
        return (r, f) -> { result = r; failure = f; };
    }

    /** Runs the main queue and the platform listener's thread until both are quiet. */
    private void settle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PlatformSource source = (PlatformSource) ((LocationTracker) client.provider.tracker).source;
            if (source.activeListener != null) shadowOf(source.activeListener.thread.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5f);
        // Later fixes get later times; the clock moves past the 2 s update interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        location.setTime(System.currentTimeMillis() + 100L * fixes++);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        settle();
    }

    @Test
    public void requestLocationReturnsTheManagersFix() {
        grant();
        PendingLocation pending = client.requestLocation(null, new LocationOptions(0, 15000, 500), collect());
        settle();
        fix(LAT, LNG);
        assertNull(failure);
        LocationFix location = (LocationFix) result.state;
        assertEquals(LAT, location.latitude, 1e-9);
        assertEquals(LNG, location.longitude, 1e-9);
        assertTrue(pending.closed);
    }

    @Test
    public void requestLocationTimesOutWithoutFix() {
        grant();
        client.requestLocation(null, new LocationOptions(0, 2000, 500), collect());
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("LOCATION_TIMEOUT", failure.code);
    }

    @Test
    public void requestLocationFailsWithoutPermission() {
        client.requestLocation(null, new LocationOptions(0, 15000, 500), collect());
        settle();
        assertEquals("LOCATION_PERMISSION", failure.code);
    }

    @Test
    public void trackingRunsInForegroundUntilStopped() {
        grant();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app.tracking = true;
        client.startTracking(activity, new DispatchAdapter(16, app));
        Intent started = shadowOf((Application) app).getNextStartedService();
        assertEquals(DeliveryLocationService.class.getName(), started.getComponent().getClassName());
        ServiceController<DeliveryLocationService> service =
                Robolectric.buildService(DeliveryLocationService.class, started).create().startCommand(0, 1);
        assertEquals(4821, shadowOf(service.get()).getLastForegroundNotificationId());
        settle();
        fix(LAT, LNG);
        assertEquals(LAT, app.lastFix.latitude, 1e-9);
        fix(LAT + 0.0001, LNG);
        assertEquals(LAT + 0.0001, app.lastFix.latitude, 1e-9);

        client.stopTracking();
        Intent stopped = shadowOf((Application) app).getNextStoppedService();
        assertEquals(DeliveryLocationService.class.getName(), stopped.getComponent().getClassName());

        client.startTracking(activity, new DispatchAdapter(16, app));
        service.withIntent(new Intent(app, DeliveryLocationService.class)
                .setAction("zalleno.delivery.STOP_TRACKING")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(client.trackingSession);
        assertTrue(DeliveryLocationService.activeStopCallbacks.isEmpty());
    }

    @Test
    public void cardShowsStraightDistanceAfterFix() {
        grant();
        LocationCardView card = new LocationCardView(Robolectric.buildActivity(Activity.class).setup().get());
        card.locationClient = client;
        card.destination = DeliveryPoint.wgs84(LAT + 0.001, LNG);
        card.startLocating();
        settle();
        fix(LAT, LNG);
        assertNotNull(card.distanceMeters);
        assertEquals("距收货入口 111 米 · 直线", card.titleView.getText().toString());
    }
}
