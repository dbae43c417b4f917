package cn.zalleno.mapsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.ConnectivityManager;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationService;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NavigationTrackUploadJobTest {
    private static final double LAT = 21.67623, LNG = 100.02228;

    private static void drain() throws Exception {
        NavigationTrackRecorder.writeExecutor.submit(() -> { }).get();
        NavigationTrackRecorder.uploadExecutor.submit(() -> { }).get();
    }

    @Test
    public void recordedJourneyIsUploadedByTheJob() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Offline when the track finishes, so only the job (not the immediate UploadTask) sends it.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        DeliveryNavigationService service = Robolectric.buildService(DeliveryNavigationService.class).get();
        // What startTask does for DeliveryNaviParams.recordJourney (DeliveryOrderInfo.urgent).
        service.journeyRecorder = new NavigationTrackRecorder(service, "https://maps.example");
        ZallenoRoute route = new ZallenoRoute(
                Arrays.asList(new ZallenoLatLng(LAT, LNG), new ZallenoLatLng(LAT + 0.001, LNG)),
                Collections.singletonList(new ZallenoRouteStep("到达目的地", 111, 1)), 111, 30,
                Arrays.asList(30.0), Arrays.asList(0.0), Collections.<Integer>emptyList());
        long now = System.currentTimeMillis();
        service.onRouteUpdated("曼听路", route);
        service.onLocationSample(new ZallenoLocationSample(new ZallenoLatLng(LAT, LNG), 5, 8, 0, now, Float.NaN, Float.NaN), route);
        service.onLocationSample(new ZallenoLocationSample(new ZallenoLatLng(LAT + 0.0001, LNG), 5, 8, 0, now + 1000, Float.NaN, Float.NaN), route);
        service.onStatusMessage("arrived");
        drain();

        File[] pending = new File(app.getFilesDir(), "navigation-tracks").listFiles(new ExtensionFilter(0));
        assertEquals(1, pending.length);
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(NavigationTrackUploadJob.JOB_ID));

        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(true);
        NavigationTrackUploadJob job = Robolectric.setupService(NavigationTrackUploadJob.class);
        assertTrue(job.onStartJob(null));
        drain();

        // The server answered stored with the track's id, so the .pending file is gone.
        assertFalse(pending[0].exists());
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertTrue(app.getSharedPreferences("navigation-upload", Context.MODE_PRIVATE).getLong("lastSuccess", 0) >= now);
    }
}
