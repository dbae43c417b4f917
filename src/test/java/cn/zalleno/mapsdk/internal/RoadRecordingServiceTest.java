/*
 * Robolectric tests for road recording and road upload against fixed coordinates. The first test
 * writes the journal a survey screen leaves in filesDir and creates RoadRecordingService, which
 * loads its points. It then restarts the service with a null intent and sends two fixes. After
 * that it checks that a second segment started with a new journal and notification text, while
 * segment 1 was saved as upload-ready and is still queued in the service. The second test writes
 * one record into road-upload-queue, runs RoadUploadJob against the stub server and expects the
 * record's state to become "stored" with a receipt. The fix helper advances the looper clock 3 s
 * before each fix and waits on the service's executor so that saved files are complete when read.
 */
package cn.zalleno.mapsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.util.AtomicFile;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.Fixes;
import testsupport.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class RoadRecordingServiceTest {
    /**
     * Each 0.0002 degree step north in these tests is about 22 m.
     */
    private static final double LAT = 21.67623, LNG = 100.02228;
    private static final String SERVER = "https://maps.example/api/roads";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a JSON point array along the fixed longitude, one entry per latitude given.
     */
    private static JSONArray points(double... lats) throws Exception {
        JSONArray array = new JSONArray();
        for (double lat : lats) array.put(new JSONObject().put("latitude", lat).put("longitude", LNG));
        return array;
    }

    private static JSONObject read(File file) throws Exception {
        // Read through AtomicFile, which restores a leftover backup file before reading.
        return new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
    }

    private static void settle(RoadRecordingService service) {
        // Lets the service's location listener run what it was handed, then runs the main looper.
        Fixes.listenerIdle(service.locationTracker);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(RoadRecordingService service, double lat, long time) throws Exception {
        settle(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Fixes.send(Fixes.at(lat, LNG, time));
        settle(service);
        // Waiting on an empty task returns once the service executor reaches it, so files it saves
        // for earlier fixes are being checked only after that point.
        service.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resumedRecordingWritesSegmentsAndStopsAtRequestIdCheck() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        long now = System.currentTimeMillis();
        String firstId = UUID.randomUUID().toString();
        JSONArray samples = new JSONArray();
        for (int i = 0; i < 2; i++) {
            // Two journal samples 2 s apart, 60 and 58 s before now, at the two journal points.
            samples.put(new JSONObject().put("latitude", LAT + i * 0.0002).put("longitude", LNG).put("accuracyMeters", 5)
                    .put("recordedAtMillis", now - 60000 + i * 2000));
        }
        // What the survey screen leaves behind: a journal with an upload server and a road class.
        RouteUtils.writeJsonAtomically(new File(app.getFilesDir(), "active-road-recording.json"), new JSONObject().put("requestId", firstId)
                .put("name", "曼听路").put("recordingSegment", 1).put("uploadServer", SERVER)
                .put("selectedCategory", "residential").put("travelMode", "driving")
                .put("points", points(LAT, LAT + 0.0002)).put("samples", samples));

        RoadRecordingService service = Robolectric.buildService(RoadRecordingService.class).create().get();
        // create() alone loads the journal's two points.
        assertEquals(2, service.points.size());
        // A sticky restart (null intent) resumes the journal as a record-road start.
        service.onStartCommand(null, 0, 1);
        // The service went to the foreground with the notification id that the check below reads
        // back.
        assertEquals(4818, shadowOf(service).getLastForegroundNotificationId());
        shadowOf(Looper.getMainLooper()).idle();
        // The wake lock is held once the resumed recording has started.
        assertTrue(service.wakeLock.isHeld());

        // Both fixes are more than 50 s after the journal's last sample and 2 s apart from each
        // other.
        fix(service, LAT + 0.0004, now - 6000);
        fix(service, LAT + 0.0006, now - 4000);

        // The first fix after the resume opened segment 2 with a new requestId.
        assertEquals(2, service.segment);
        // The new segment holds only the two fixes sent after the resume.
        assertEquals(2, service.points.size());
        JSONObject recording = read(new File(app.getFilesDir(), "active-road-recording.json"));
        assertEquals(service.requestId, recording.getString("requestId"));
        // The segment number is appended to the journal's road name.
        assertEquals("曼听路 · 第2段", recording.getString("name"));
        assertEquals(2, recording.getJSONArray("points").length());
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4818);
        // The text states segment 2 and its two points in the Chinese resource wording.
        assertEquals("第 2 段 · 2 个定位点 · 后台持续录制 · 保存失败，请留在页面重试",
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Segment 1 was saved upload-ready and kept in the recorded roads ...
        JSONObject kept = read(new File(app.getFilesDir(), "recorded-roads/" + firstId + ".json"));
        assertTrue(kept.getBoolean("uploadReady"));
        assertEquals(2, kept.getJSONArray("points").length());
        // ... but buildRoadSubmission's requestId.matches("") refuses every real id (线路编号无效), so
        // nothing reaches road-upload-queue and the road stays queued in the service.
        assertFalse(new File(app.getFilesDir(), "road-upload-queue").exists());
        assertTrue(service.pendingRoutes.containsKey(firstId));
    }

    @Test
    public void uploadJobSendsQueuedRoadToServer() throws Exception {
        StubServer.start();
        String id = UUID.randomUUID().toString();
        File queue = new File(app.getFilesDir(), "road-upload-queue");
        // The queue directory must exist before a record can be written into it.
        queue.mkdirs();
        File record = new File(queue, id + ".json");
        // A record in the form enqueueUpload writes (the code itself never gets this far).
        RouteUtils.writeJsonAtomically(record, new JSONObject().put("server", SERVER).put("commonSession", false)
                .put("state", "pending").put("body", new JSONObject().put("requestId", id).put("name", "曼听路")
                        .put("points", points(LAT, LAT + 0.0002)).put("roadClass", "residential")
                        .put("kind", "road").put("confirmed", true)));

        RoadUploadJob job = Robolectric.setupService(RoadUploadJob.class);
        assertTrue(job.onStartJob(null));
        // The road upload runs on the recorder's shared upload executor, so waiting there lets the
        // job's request complete.
        NavigationTrackRecorder.uploadExecutor.submit(() -> { }).get();

        JSONObject stored = read(record);
        // On success the record is kept on disk with its state changed to "stored" rather than
        // deleted.
        assertEquals("stored", stored.getString("state"));
        // The receipt echoes the request id the record was sent with.
        assertEquals(id, stored.getJSONObject("receipt").getString("requestId"));
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
    }
}
