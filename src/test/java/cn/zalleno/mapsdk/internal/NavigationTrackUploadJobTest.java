/*
 * A delivery task records the driven journey, and NavigationTrackUploadJob uploads it later. The
 * test computes a route from the stub server and starts the task while the default network is
 * inactive. It then feeds fixes along the route until arrival ends guidance, and checks the one
 * pending track file written under filesDir. That file must hold the route as its plan and one
 * sample per fix, and an upload job must be pending. After the network comes back, the job is run
 * by hand, and the test expects the file to be deleted, the job finished without reschedule and a
 * success time stored in preferences. drain waits on the recorder's executors so that file reads
 * and checks see completed work.
 */
package cn.zalleno.mapsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.delivery.ui.DeliveryOrderInfo;
import app.maps.support.HttpClient;
import app.maps.support.SdkUtils;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.delivery.DeliveryNaviParams;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationService;
import cn.zalleno.mapsdk.delivery.DeliveryPoint;
import cn.zalleno.mapsdk.delivery.DeliveryVehicleType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppSigning;
import testsupport.Fixes;
import testsupport.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NavigationTrackUploadJobTest {
    private static final ZallenoLatLng START = new ZallenoLatLng(21.6762, 100.0195);
    private static final ZallenoLatLng DESTINATION = new ZallenoLatLng(21.6785, 100.0215);

    private Application app;
    /**
     * Every point passed to fix, in order; the uploaded samples are checked against it.
     */
    private final List<ZallenoLatLng> driven = new ArrayList<>();

    private static void drain() throws Exception {
        // Waiting for an empty task means the write executor has reached the end of work queued
        // before it.
        NavigationTrackRecorder.writeExecutor.submit(() -> { }).get();
        // The upload executor is drained after the write executor, so uploads queued by earlier
        // work are reached too.
        NavigationTrackRecorder.uploadExecutor.submit(() -> { }).get();
    }

    /**
     * One fix through the location manager, then the loopers run for 2.5 s on the service clock.
     * Fix times are wall-clock, which the recorder keeps at most one a 900 ms: a second apart.
     */
    private void fix(ZallenoLatLng point, float bearing) throws InterruptedException {
        // The point is recorded only after it is sent, so driven lists exactly the fixes the
        // location manager received.
        Fixes.send(Fixes.moving(point, bearing));
        driven.add(point);
        // Ten passes give 1 s of real sleep and 2.5 s of looper time per fix, keeping fixes over
        // the recorder's 900 ms minimum gap.
        for (int i = 0; i < 10; i++) {
            Fixes.listenerIdle();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    @Test
    public void recordedJourneyIsUploadedByTheJob() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        AppSigning.register(app);
        MarkerOptions2.provider = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HttpClient client = new HttpClient("https://maps.example", "town",
                SdkUtils.obtainCachedClient(app, "https://maps.example", "town"), null);
        // Heading 90 degrees with a 15000 ms limit; the route comes from the stub server.
        ZallenoRoute route = new MarkerIcon(client).calculateRoute(START, DESTINATION, 90f, "TIME", null, 15000L);
        // Offline when the track finishes, so only the job (not the immediate UploadTask) sends it.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);

        // A caller's task with journey recording on.
        DeliveryOrderInfo info = DeliveryNaviParams.builder();
        info.receiverAddress = "task-1";
        info.point = DeliveryPoint.wgs84(DESTINATION.getLatitude(), DESTINATION.getLongitude());
        info.vehicleType = DeliveryVehicleType.CAR;
        info.urgent = true;
        DeliveryNavigationService service = Robolectric.setupService(DeliveryNavigationService.class);
        long now = System.currentTimeMillis();
        // The initial sample sits at START, timestamped at the test's start.
        service.startTask(new DeliveryNaviParams(info, 0), route,
                new ZallenoLocationSample(START, 5f, 10f, 90f, now, 0.5f, 5f), "nav-key");

        // Along the route at 10 m/s, one fix per 25 m, until guidance ends on arrival.
        Fixes.along(route.getGeometry(), 25.0, 25.0, (point, bearing, at) -> {
            // Points after arrival are skipped, so driven holds only fixes sent while guidance
            // ran.
            if (service.isNavigating()) fix(point, bearing);
        });
        // Up to three fixes at the destination give arrival detection a chance to end guidance.
        for (int i = 0; i < 3 && service.isNavigating(); i++) fix(DESTINATION, 0f);
        assertFalse(service.isNavigating());
        // The track file is written on the recorder's executor, so it must be drained before
        // listing files.
        drain();

        // One track, with the route as its plan and the fixes driven as its samples.
        File[] pending = new File(app.getFilesDir(), "navigation-tracks").listFiles(new ExtensionFilter(0));
        assertEquals(1, pending.length);
        // The stored file wraps the upload request under "body".
        JSONObject body = new JSONObject(new String(Files.readAllBytes(pending[0].toPath()), StandardCharsets.UTF_8)).getJSONObject("body");
        assertEquals("arrived", body.getString("reason"));
        // The plan keeps every point of the route geometry.
        assertEquals(route.getGeometry().size(), body.getJSONArray("plans").getJSONObject(0).getJSONArray("points").length());
        JSONArray samples = body.getJSONArray("samples");
        assertEquals(driven.size(), samples.length());
        // The first sample matches the first fix to within 1e-9 degrees.
        assertEquals(driven.get(0).getLongitude(), samples.getJSONObject(0).getDouble("longitude"), 1e-9);
        // Since the network was inactive when the track finished, the upload is left to the
        // scheduled job.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(NavigationTrackUploadJob.JOB_ID));

        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(true);
        NavigationTrackUploadJob job = Robolectric.setupService(NavigationTrackUploadJob.class);
        // True from onStartJob means the job keeps running after returning; the upload itself
        // happens on the upload executor.
        assertTrue(job.onStartJob(null));
        drain();

        // The server answered stored with the track's id, so the .pending file is gone.
        assertFalse(pending[0].exists());
        // The job reported completion and did not ask to be rescheduled.
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        // lastSuccess must be at or after the time taken at the start of the test.
        assertTrue(app.getSharedPreferences("navigation-upload", Context.MODE_PRIVATE).getLong("lastSuccess", 0) >= now);
    }
}
