/*
 * Robolectric tests that drive DeliveryNavigationActivity against a stub server, with a real
 * DeliveryNavigationService bound in setUp. The launch helper starts the screen with task
 * parameters, a host mode and a ResultReceiver that copies any reported error bundle into a field.
 * The drive helper sends eastward location fixes while advancing the main looper in 100 ms steps
 * until a condition holds. The first test navigates, then exercises zoom, locate, compass,
 * overview and exit, and checks the result intent. The second denies location permission and
 * checks the error report and the retry button.
 */
package cn.zalleno.mapsdk.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import app.delivery.ui.DeliveryOrderInfo;
import app.delivery.ui.NavigationPanel;
import app.map.model.CameraState;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.internal.MarkerOptions2;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppSigning;
import testsupport.Fixes;
import testsupport.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DeliveryNavigationActivityTest {
    // 勐龙大道 runs east along this latitude on the stub server's map.
    private static final double LAT = 21.6762;
    private Application app;
    private DeliveryNavigationActivity activity;
    /**
     * Stays null until the activity sends its error receiver a result.
     */
    private Bundle error;
    /**
     * Longitude of the next fix; drive adds 0.0001 after each send, so the last fix sent is always
     * at lng - 0.0001.
     */
    private double lng = 100.0200;
    /**
     * Counts 100 ms steps across all drive calls, so fixes stay ten steps (one second on the
     * looper clock) apart even when one drive call ends and the next begins.
     */
    private int ticks;

    @Before
    public void setUp() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        AppSigning.register(app);
        // Clears the static provider so a value left by another test does not carry over.
        MarkerOptions2.provider = null;
        DeliveryNavigationService service = Robolectric.buildService(DeliveryNavigationService.class).create().get();
        // Registers the service's binder so the activity's bindService receives this instance
        // under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DeliveryNavigationService.class), service.onBind(null));
    }

    /** Starts the screen with the extras MainActivity sends. */
    private void launch() {
        DeliveryOrderInfo builder = DeliveryNaviParams.builder();
        builder.receiverAddress = "order-7-delivery";
        // Returned to the caller as the "revision" extra when the screen exits.
        builder.createdTime = 1L;
        // The destination lies 0.0045 degrees east of the first fix, on the same latitude.
        builder.point = DeliveryPoint.wgs84(LAT, 100.0245);
        builder.remark = "曼飞龙超市";
        builder.vehicleType = DeliveryVehicleType.CAR;
        Intent intent = new Intent(app, DeliveryNavigationActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("cn.zalleno.delivery.PARAMS", new DeliveryNaviParams(builder, 0))
                .putExtra("cn.zalleno.delivery.HOST_MODE", 1)
                .putExtra("cn.zalleno.delivery.ERROR_RECEIVER", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle data) {
                        error = data;
                    }
                });
        // setup() runs the activity through create, start and resume before the test touches it.
        activity = Robolectric.buildActivity(DeliveryNavigationActivity.class, intent).setup().get();
    }

    /** Drives east at 10 m/s, one fix a second, until done holds (server replies come on real time). */
    private void drive(BooleanSupplier done) throws InterruptedException {
        // At most 600 steps of 100 ms caps each call at 60 seconds of looper time; the 10 ms real
        // sleep gives stub server replies time to arrive.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            // A fix on every tenth step; at this latitude 0.0001 degrees of longitude is about
            // 111320 × cos(21.68°) × 0.0001 ≈ 10.3 m, hence about 10 m/s.
            if (ticks++ % 10 == 0) {
                Fixes.send(Fixes.moving(new ZallenoLatLng(LAT, lng), 90f));
                lng += 0.0001;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Fixes.listenerIdle();
            Thread.sleep(10);
        }
        // Reports a timeout when 600 steps pass without the condition holding.
        assertTrue("timed out", done.getAsBoolean());
    }

    private CameraState camera() {
        return activity.mapController.getCameraPosition();
    }

    @Test
    public void navigatesToTheDestinationAndReturnsTheTask() throws Exception {
        // Permission is granted before launch, so the screen does not stop to request it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        launch();
        NavigationPanel panel = activity.mainView;
        // Waits until a route line exists and the remaining distance shows something other than
        // the placeholder dash.
        drive(() -> activity.routePolyline != null && !"—".equals(panel.remainingDistanceView.getText().toString()));
        assertTrue(activity.navigationService.isNavigating());
        assertTrue(panel.remainingDistanceView.getText().toString().endsWith("米"));
        assertFalse(panel.subtitleView.getText().toString().isEmpty());
        assertFalse(panel.loadingText.getText().toString().isEmpty());

        // Following with a camera bearing within 5 degrees of 90 means the map is turned to the
        // eastward heading.
        drive(() -> activity.followMode && Math.abs(camera().bearing - 90f) < 5f);
        float zoom = camera().zoom;
        panel.nightOverlay.zoomInButton.performClick();
        // The 350 ms idle lets the zoom animation finish before the zoom level is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals(zoom + 1f, camera().zoom, 0.01f);
        panel.nightOverlay.zoomOutButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals(zoom, camera().zoom, 0.01f);
        // A manual zoom leaves follow mode.
        assertFalse(activity.followMode);

        panel.nightOverlay.locateButton.performClick();
        drive(() -> activity.followMode);
        // The compass switches to north-up following.
        panel.compassButton.performClick();
        assertTrue(activity.keepZoom);
        // A bearing within 1 degree of 0 is the north-up view the compass selects.
        drive(() -> activity.followMode && Math.abs(camera().bearing) < 1f);
        // 0.0003 degrees allows the camera to trail the latest fix by about three fixes.
        assertEquals(activity.lastLocation.longitude, camera().target.longitude, 0.0003);

        panel.routeButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(activity.cameraState.paused);
        // The overview centres between the last fix and the destination; for a last fix at
        // 100.0230 the expected longitude is (100.0230 + 100.0245) / 2 = 100.02375, within 0.002.
        assertEquals((lng - 0.0001 + 100.0245) / 2, camera().target.longitude, 0.002);

        panel.exitButton.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result echoes the task's receiverAddress as taskId and its createdTime as revision.
        assertEquals("order-7-delivery", result.getStringExtra("taskId"));
        assertEquals(1L, result.getLongExtra("revision", 0L));
        assertEquals("stopped", result.getStringExtra("reason"));
    }

    @Test
    public void deniedLocationShowsTheErrorAndReportsIt() {
        // No permission is granted here, so the screen asks for it.
        launch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(901, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The denial is delivered directly with the same request code the screen used.
        activity.onRequestPermissionsResult(901, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNotNull(error);
        assertEquals("LOCATION_PERMISSION", error.getString("code"));
        assertEquals("导航需要精确位置权限，请授权后重试", error.getString("message"));
        assertEquals("导航需要精确位置权限，请授权后重试", activity.mainView.subtitleView.getText().toString());
        // 0 is View.VISIBLE.
        assertEquals(0, activity.mainView.retryButton.getVisibility());
    }
}
