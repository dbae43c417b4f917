/*
 * Robolectric tests of LocationClient's failure paths: a request with permission but no location
 * must time out, one without permission must fail; both read the failure the callback stored after
 * driving the main looper and the platform listener's looper.
 */
package app.delivery.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import app.location.LocationTracker;
import app.location.PlatformSource;
import app.routing.RouteEngine;

import cn.zalleno.mapsdk.internal.MarkerOptions2;
import cn.zalleno.runnerdemo.RunnerApp;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationClientTest {
    private RunnerApp app;
    private LocationClient client;
    private RouteEngine result;
    private LocationFailure failure;

    @Before
    public void setUp() {
        app = (RunnerApp) RuntimeEnvironment.getApplication();
        // The provider is a process-wide singleton; each test gets one bound to its own context.
        MarkerOptions2.provider = null;
        client = new LocationClient(app);
    }

    private void grant() {
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private LocationCallback collect() {
        // Keeps only the last delivery, so each test asserts on the failure of its single request.
        return (r, f) -> { result = r; failure = f; };
    }

    /** Runs the main queue and the platform listener's thread until both are quiet. */
    private void settle() {
        // Several rounds, because work run on one looper may post to the other.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Looked up each round since the active listener may appear or go away between rounds.
            PlatformSource source = (PlatformSource) ((LocationTracker) client.provider.tracker).source;
            if (source.activeListener != null) shadowOf(source.activeListener.thread.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestLocationTimesOutWithoutFix() {
        grant();
        client.requestLocation(null, new LocationOptions(0, 2000, 500), collect());
        settle();
        // Advances the fake clock 2100 ms, past the 2000 given in the options, without ever
        // feeding a location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("LOCATION_TIMEOUT", failure.code);
    }

    @Test
    public void requestLocationFailsWithoutPermission() {
        // No grant here, and settle only runs tasks already due, so the failure must come without
        // the clock advancing toward the 15000 given.
        client.requestLocation(null, new LocationOptions(0, 15000, 500), collect());
        settle();
        assertEquals("LOCATION_PERMISSION", failure.code);
    }
}
