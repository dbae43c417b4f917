/*
 * Task that saves a finished recorded route and reports the result through the service's main
 * handler. It parses routeName as JSON, adds point and location-sample arrays, and names the route
 * by time when it is unnamed. It writes the route to the service's recording file, then saves
 * every route queued in pendingRoutes to the road store and submits the ones ready for upload. Any
 * exception skips the remaining steps and posts a failure runnable instead of the success one.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;

import app.localization.LanguageCodes;
import app.location.DispatchRunnable;
import app.map.MultiTaskRunnable;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RouteSaveTask implements Runnable {
    public final RoadRecordingService service;
    /**
     * run parses this as JSON object text, so a non-JSON string ends in the failure path; the same
     * text is passed to the success runnable.
     */
    public final String routeName;
    public final List points;
    /**
     * Comes from the constructor's endedAtMillis. It is used as localRevision and as the time in
     * the default name.
     */
    public final long createdAtMillis;
    public final List samples;
    public final boolean uploadReady;
    public final boolean deleteLocalFile;

    @Override
    public final void run() {
        RoadRecordingService service = this.service;
        try {
            JSONObject route = new JSONObject(this.routeName);
            JSONArray pointArray = new JSONArray();
            JSONArray sampleArray = new JSONArray();
            for (ZallenoLatLng point : (List<ZallenoLatLng>) this.points) {
                pointArray.put(new JSONObject().put("latitude", point.getLatitude()).put("longitude", point.getLongitude()));
            }
            for (ZallenoLocationSample sample : (List<ZallenoLocationSample>) this.samples) {
                JSONObject sampleObject = new JSONObject().put("latitude", sample.getLocation().getLatitude())
                        .put("longitude", sample.getLocation().getLongitude())
                        .put("accuracyMeters", sample.getAccuracyMeters());
                // non-finite speed and bearing are stored as 0
                float speed = sample.getSpeedMetersPerSecond();
                sampleObject.put("speedMetersPerSecond",
                        !Float.isInfinite(speed) && !Float.isNaN(speed) ? sample.getSpeedMetersPerSecond() : 0.0);
                float bearing = sample.getBearingDegrees();
                // Each sample also records its time and a mock flag. The flag is written as JSON
                // null when absent, so the key is always present.
                sampleArray.put(sampleObject.put("bearingDegrees",
                        !Float.isInfinite(bearing) && !Float.isNaN(bearing) ? sample.getBearingDegrees() : 0.0)
                        .put("recordedAtMillis", sample.getRecordedAtMillis())
                        .put("mock", sample.getMock() == null ? JSONObject.NULL : sample.getMock()));
            }
            // optString gives an empty string for a missing name, so blank or missing names get a
            // translated prefix. The prefix is followed by createdAtMillis formatted as MM-dd
            // HH:mm in the default time zone.
            if (route.optString("name").trim().isEmpty()) {
                route.put("name",
                        LanguageCodes.translate(service.language, "\u5f55\u5236\u7ebf\u8def ")
                        + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(this.createdAtMillis)));
            }
            // review is always true. provenance is a header built from the samples, tagged
            // survey-walking when travelMode is walking and survey otherwise.
            route.put("points", pointArray).put("samples", sampleArray).put("review", true)
                    .put("localRevision", this.createdAtMillis)
                    .put("uploadReady", this.uploadReady)
                    .put("provenance", NavigationTrackRecorder.buildHeader(service,
                            "walking".equals(route.optString("travelMode")) ? "survey-walking" : "survey",
                            (ArrayList) this.samples));
            FileOutputStream stream = null;
            try {
                // If writing fails, failWrite is called on the opened stream before the exception
                // is rethrown into the outer handler.
                stream = service.recordingFile.startWrite();
                stream.write(route.toString().getBytes(StandardCharsets.UTF_8));
                service.recordingFile.finishWrite(stream);
            } catch (Exception e) {
                if (stream != null) {
                    service.recordingFile.failWrite(stream);
                }
                throw e;
            }
            // getString throws when requestId is missing, so the whole save then reports failure
            // even though the file is already written.
            service.pendingRoutes.put(route.getString("requestId"), route);
            Iterator iterator = service.pendingRoutes.values().iterator();
            // Each pending route is saved, possibly submitted, and then removed. An exception
            // partway through leaves the remaining routes in pendingRoutes.
            while (iterator.hasNext()) {
                JSONObject pending = (JSONObject) iterator.next();
                RecordedRoadStore store = new RecordedRoadStore(service, 0);
                // Saves that lock the RecordedRoadStore class object do not interleave, whichever
                // store instance they use.
                synchronized (RecordedRoadStore.class) {
                    store.save(pending);
                }
                // Submission needs uploadReady, at least two points and an uploadServer field.
                if (pending.optBoolean("uploadReady") && pending.optJSONArray("points").length() >= 2
                        && pending.has("uploadServer")) {
                    RouteUtils.submitRoad(service, pending.getString("uploadServer"), pending);
                }
                iterator.remove();
            }
            // The recording file is deleted only after every pending route has been handled
            // without an exception.
            if (this.deleteLocalFile) {
                service.recordingFile.delete();
            }
            // Success is posted with the upload flag and the original name text.
            service.mainHandler.post(new MultiTaskRunnable(service, this.uploadReady, this.routeName));
        } catch (Exception e) {
            // Any failure, whether from JSON, the write or the store, posts the failure runnable
            // instead.
            service.mainHandler.post(new DispatchRunnable(14, service));
        }
    }

    public RouteSaveTask(RoadRecordingService service, String name, ArrayList points, ArrayList samples, long endedAtMillis, boolean uploadReady, boolean deleteLocalFile) {
        this.service = service;
        this.routeName = name;
        this.points = points;
        this.samples = samples;
        this.createdAtMillis = endedAtMillis;
        this.uploadReady = uploadReady;
        this.deleteLocalFile = deleteLocalFile;
    }
}
