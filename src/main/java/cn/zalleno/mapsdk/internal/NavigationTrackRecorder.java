/*
 * Records a navigation session as a JSON file with one entry per line, turns it into an upload
 * manifest when the session ends, and sends queued manifests to a server. startTrack opens a file
 * and writes the header and the first plan. recordPlan, writeCue and the callbacks append further
 * lines. finishTrack appends a finish line, folds the file into a pending manifest through
 * finalizeTrack and starts an upload. Callback work goes to writeExecutor, whose single thread
 * runs tasks in the order they were submitted. uploadPendingTracks posts manifests in small
 * batches and deletes each one only after the server confirms it, while scheduleUploadJob keeps a
 * persisted job for retries.
 */
package cn.zalleno.mapsdk.internal;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.AtomicFile;
import android.util.Log;
import android.webkit.CookieManager;

import app.delivery.ui.RecordPlanTask;
import app.delivery.ui.Strings;
import app.location.DispatchRunnable;
import app.navigation2.FileStore;
import app.tasks.UploadTask;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NavigationTrackRecorder implements DiagnosticListener {
  /**
   * Absolute paths of track files that are open for writing; startTrack adds a path and
   * finishTrack removes it after finalizing.
   */
  public static final HashSet<String> activeFilePaths = new HashSet<String>();
  /**
   * Uses one thread, so file appends queued from the callbacks never interleave and land in
   * submission order.
   */
  public static final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();
  /**
   * Runs uploads on their own single thread, so network work does not wait behind track writes.
   */
  public static final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
  public final Context context;
  public final String serverUrl;
  public final File trackDir;
  /**
   * Null when no track is open; writeCue and finishTrack return early in that case.
   */
  public File currentFile;
  public JSONObject header;
  public String journeyId;
  public int partIndex;
  /**
   * Holds the caller's elapsed clock at start and is used only for elapsedMillis in finishTrack;
   * the header's startedAt holds wall-clock time instead.
   */
  public long startedAt;
  /**
   * Time of the latest plan; recordPlan keeps it strictly increasing, and writeCue stamps it on
   * each cue as planTime.
   */
  public long lastTimestamp;
  /**
   * Number of cue lines written to the current file; writeCue enforces the caps on it.
   */
  public int speechCount;
  public int sampleCount;
  public int pointCount;
  public int planCount;
  public ZallenoRoute route;
  public long trackedDistance;

  public NavigationTrackRecorder(Context context, String serverUrl) {
    this.context = context.getApplicationContext();
    this.serverUrl = serverUrl;
    this.trackDir = new File(this.context.getFilesDir(), "navigation-tracks");
    // Queues a first task on writeExecutor, so it runs before any write work queued later on the
    // same thread.
    writeExecutor.execute(new DispatchRunnable(12, this));
  }

  public final void startTrack(
      String name,
      ZallenoRoute route,
      long wallClockMillis,
      long elapsedNowMillis)
      throws IOException, JSONException {
    String serverUrl = this.serverUrl;
    // Without a server URL, a route, or at least two geometry points, nothing is recorded and no
    // file is opened.
    if (serverUrl == null || route == null || route.getGeometry().size() < 2) return;
    NavigationTrackRecorder.this.trackDir.mkdirs();
    // Names are cut to 120 characters, and a null name gets a fixed default label.
    String candidateName = name == null ? "导航行程" : name.substring(0, Math.min(120, name.length()));
    String candidateId = UUID.randomUUID().toString();
    this.startedAt = elapsedNowMillis;
    NavigationTrackRecorder.this.header = new JSONObject()
        .put("id", candidateId)
        .put("name", candidateName)
        .put("startedAt", wallClockMillis)
        .put("server", serverUrl)
        .put("journeyId", NavigationTrackRecorder.this.journeyId)
        .put("partIndex", NavigationTrackRecorder.this.partIndex);
    // The installation id is created once and saved with a synchronous commit; if saving fails,
    // the IOException is thrown before any track file exists.
    SharedPreferences preferences =
        NavigationTrackRecorder.this.context.getSharedPreferences("navigation-upload", Context.MODE_PRIVATE);
    String installationId = preferences.getString("installationId", null);
    if (installationId == null) {
      installationId = UUID.randomUUID().toString();
      if (!preferences.edit().putString("installationId", installationId).commit())
        throw new IOException("无法保存轨迹来源编号");
    }
    // mock starts as null, and finalizeTrack replaces it with true, false or null based on the
    // samples' _mock flags.
    NavigationTrackRecorder.this.header.put(
        "provenance",
        new JSONObject()
            .put("source", "android-navigation")
            .put("installationId", installationId)
            .put("mock", JSONObject.NULL));
    // The file is named after the random track id, so each call opens a new file instead of
    // appending to an older one.
    File nextFile = NavigationTrackRecorder.this.currentFile =
        new File(NavigationTrackRecorder.this.trackDir, Strings.concat(candidateId, ".record"));
    // Counters and the remembered route are reset before the header is written, so the new file
    // starts from zero.
    NavigationTrackRecorder.this.sampleCount = 0;
    NavigationTrackRecorder.this.planCount = 0;
    NavigationTrackRecorder.this.pointCount = 0;
    NavigationTrackRecorder.this.trackedDistance = 0L;
    NavigationTrackRecorder.this.route = null;
    NavigationTrackRecorder.this.speechCount = 0;
    NavigationTrackRecorder.this.lastTimestamp = 0L;
    NavigationTrackRecorder.activeFilePaths.add(nextFile.getAbsolutePath());
    // The header must be the first line, because finalizeTrack treats the first parsable line as
    // the header.
    NavigationTrackRecorder.this.writeLine(NavigationTrackRecorder.this.header);
    if (route != NavigationTrackRecorder.this.route) {
      // The first plan uses the wall-clock start time with robust false, so its amendedFrom is
      // null.
      this.recordPlan(new NavigationState(route), wallClockMillis, false);
      NavigationTrackRecorder.this.route = route;
    }
  }

  @Override
  public final void onStateChanged(NavigationState state) {
    // The timestamp is taken on the caller's thread when the callback fires, not when the queued
    // task runs.
    long elapsedNowMillis = System.currentTimeMillis();
    NavigationTrackRecorder.writeExecutor.execute(
        new RecordPlanTask(this, state, elapsedNowMillis, 4));
  }

  @Override
  public final void onEventReported(
      String id,
      String id2,
      int phase,
      String message,
      GeoPoint latestFix,
      Double remainingSeconds,
      Map snapshot) {
    // Same pattern as onStateChanged: capture the time now, then queue the diagnostic write on
    // writeExecutor.
    long elapsedNowMillis = System.currentTimeMillis();
    NavigationTrackRecorder.writeExecutor.execute(
        new DiagnosticWriteTask(
            this, elapsedNowMillis, id, id2, phase, message, latestFix, remainingSeconds, snapshot));
  }

  /**
   * Only bodies whose provenance source is android-cruise are retired; any other body returns
   * false and is uploaded as usual.
   */
  public static boolean retireAutoTrack(File file, JSONObject body) throws IOException {
    JSONObject provenance = body.optJSONObject("provenance");
    if (provenance == null || !"android-cruise".equals(provenance.optString("source")))
      return false;
    // File x is renamed to x.retired, or to x.<uuid>.retired when x.retired already exists; a
    // failed rename throws, so the caller keeps the file.
    File retired = new File(file.getParentFile(), file.getName() + ".retired");
    if (!file.renameTo(
        !retired.exists()
            ? retired
            : new File(
                file.getParentFile(),
                file.getName()
                    + "."
                    + UUID.randomUUID()
                    + ".retired")))
      throw new IOException("无法归档旧自动巡航轨迹");
    return true;
  }

  public final void recordPlan(NavigationState state, long startTime, boolean robust)
      throws IOException, JSONException {
    // The previous plan time is kept so that an amended plan can point back to it.
    long previous = lastTimestamp;
    ZallenoRoute river = state.route;
    // Plan times strictly increase: with previous 1000 and startTime 900 the plan is stamped 1001,
    // and with startTime 1500 it stays 1500.
    lastTimestamp = Math.max(previous + 1, startTime);
    JSONArray geometry = new JSONArray();
    for (ZallenoLatLng p : river.getGeometry()) {
      geometry.put(
          new JSONObject()
              .put("latitude", p.getLatitude())
              .put("longitude", p.getLongitude()));
    }
    JSONArray cues = new JSONArray();
    List<RouteStep> steps = state.steps;
    for (RouteStep c : steps) cues.put(new JSONObject()
        .put("id", c.id).put("kind", c.type.name())
        .put("index", c.id).put("action", c.text)
        .put("following", c.following).put("trigger", c.trigger)
        .put("target", c.position).put("expires", c.expireDistance));
    JSONObject plan = new JSONObject()
        .put("time", lastTimestamp)
        .put("points", geometry)
        .put("modelVersion", "time-v1.3")
        .put("predictedSeconds", river.getDurationSeconds())
        .put("distanceMeters", river.getDistanceMeters());
    plan
        .put("guidanceVersion", "guidance-20261025-context-v11")
        .put("amendedFrom", robust ? Long.valueOf(previous) : JSONObject.NULL)
        .put("routeSnapshot", FileStore.toRouteJson(river))
        .put("cues", cues);
    JSONObject snapshot = new JSONObject().put("plan", plan);
    // The plan line is written before its cues, so each cue's planTime equals this plan's time.
    writeLine(snapshot);
    planCount++;
    pointCount += geometry.length();
    // Each step is also logged as a planned cue carrying its type and its position rounded to
    // metres, with no fix and no metrics.
    for (RouteStep c : steps) this.writeCue(lastTimestamp, "planned", c.text, c.id,
        "路线编排 · " + c.type + " · 路程位置 " + Math.round(c.position) + " 米", null, null,
        java.util.Collections.<String, Object>emptyMap());
  }

  public final void writeCue(
      long elapsedNowMillis,
      String cueType,
      String content,
      int stepNumber,
      String phrase,
      GeoPoint fix,
      Double accessibility,
      Map extra)
      throws IOException, JSONException {
    // With no open file the cue is dropped, and no more than 10000 cues are written per file.
    if (currentFile == null || speechCount >= 10000) return;
    // Planned cues stop at 2000; at that count a planned cue is skipped, but a cue of another type
    // is still written.
    if ("planned".equals(cueType) && speechCount >= 2000) return;
    JSONObject speech =
        new JSONObject()
            .put("time", Math.max(header.getLong("startedAt"), elapsedNowMillis))
            .put("planTime", lastTimestamp)
            .put("type", cueType)
            .put(
                "text", content == null ? "" : content.substring(0, Math.min(300, content.length())))
            .put("cueId", stepNumber)
            .put("reason", phrase != null ? phrase.substring(0, Math.min(200, phrase.length())) : "");
    // Speed and accuracy are added only when finite, because JSONObject rejects NaN and infinite
    // numbers.
    if (fix != null) {
      double speed = fix.speed;
      if (!Double.isInfinite(speed) && !Double.isNaN(speed)) speech.put("speed", speed);
      double accuracy = fix.accuracy;
      if (!Double.isInfinite(accuracy) && !Double.isNaN(accuracy)) speech.put("accuracy", accuracy);
    }
    // The remaining distance is optional and follows the same finite-only rule.
    if (accessibility != null
        && !Double.isInfinite(accessibility)
        && !Double.isNaN(accessibility))
      speech.put("remainingMeters", accessibility.doubleValue());
    // extra must be non-null; an empty map adds no metrics field.
    if (!extra.isEmpty()) speech.put("metrics", new JSONObject(extra));
    JSONObject point = new JSONObject().put("speech", speech);
    writeLine(point);
    speechCount++;
  }

  public final void writeLine(JSONObject value) throws IOException {
    // Each call opens the file in append mode and syncs it to disk before closing. A crash can
    // therefore leave only the last line partly written, and finalizeTrack stops reading at that
    // line.
    try (FileOutputStream stream = new FileOutputStream(currentFile, true)) {
      stream.write((value.toString() + "\n").getBytes(StandardCharsets.UTF_8));
      stream.getFD().sync();
    }
  }

  public final void finishTrack(String reason, long endedAt, long elapsedNowMillis)
      throws IOException, JSONException {
    if (NavigationTrackRecorder.this.currentFile == null) return;
    // elapsedMillis is clamped at zero in case the elapsed clock reads earlier than the start.
    NavigationTrackRecorder.this.writeLine(
        new JSONObject()
            .put(
                "finish",
                new JSONObject()
                    .put("endedAt", endedAt)
                    .put(
                        "elapsedMillis",
                        Math.max(
                            0L,
                            elapsedNowMillis
                                - NavigationTrackRecorder.this.startedAt))
                    .put("reason", reason)));
    // If finalizing throws, currentFile stays set and its path stays in activeFilePaths.
    NavigationTrackRecorder.finalizeTrack(
        NavigationTrackRecorder.this.currentFile, reason);
    NavigationTrackRecorder.activeFilePaths.remove(
        NavigationTrackRecorder.this.currentFile.getAbsolutePath());
    NavigationTrackRecorder.this.currentFile = null;
    NavigationTrackRecorder.this.route = null;
    // The upload starts even when finalizeTrack dropped a short track, because earlier pending
    // manifests may still be waiting.
    NavigationTrackRecorder.startUpload(NavigationTrackRecorder.this.context);
  }

  /**
   * Rebuilds a track file into one JSON manifest. The first line becomes the header, and later
   * lines are sorted by their fix, plan, speech or finish key. Reading stops at the first line
   * that is not valid JSON, so a torn final line is ignored.
   */
  public static void finalizeTrack(File file, String reason) throws IOException, JSONException {
    JSONArray samples = new JSONArray();
    JSONArray plans = new JSONArray();
    JSONArray cues = new JSONArray();
    JSONObject header = null;
    JSONObject finish = null;
    try (BufferedReader reader =
        new BufferedReader(
            new InputStreamReader(
                new FileInputStream(file),
                StandardCharsets.UTF_8))) {
      String value;
      while ((value = reader.readLine()) != null) {
        JSONObject entry;
        try {
          entry = new JSONObject(value);
        } catch (JSONException ignored) {
          // 遇到无法解析的行即停止读取
          break;
        }
        if (header == null) {
          header = entry;
        } else if (entry.has("fix")) {
          samples.put(entry.getJSONObject("fix"));
        } else if (entry.has("plan")) {
          plans.put(entry.getJSONObject("plan"));
        } else if (entry.has("speech")) {
          cues.put(entry.getJSONObject("speech"));
        } else if (entry.has("finish")) {
          finish = entry.getJSONObject("finish");
        }
      }
    }
    // Tracks with no header, fewer than two samples, or no plan are deleted instead of being
    // queued.
    if (header == null || samples.length() < 2 || plans.length() == 0) {
      file.delete();
      return;
    }
    // If any sample has _mock true, mock is true. If every sample has a non-null _mock and all are
    // false, mock is false. A missing or null flag on any sample gives null. The _mock keys are
    // removed from the samples.
    if (header.has("provenance")) {
      boolean all = true;
      boolean any = false;
      for (int index = 0; index < samples.length(); index++) {
        JSONObject sample = samples.getJSONObject(index);
        all &= sample.has("_mock") && !sample.isNull("_mock");
        any |= sample.optBoolean("_mock", false);
        sample.remove("_mock");
      }
      header
          .getJSONObject("provenance")
          .put(
              "mock",
              any ? Boolean.TRUE : all ? Boolean.FALSE : JSONObject.NULL);
    }
    // The server URL moves out of the body into the manifest envelope, so it is not uploaded as
    // part of the track.
    String server = header.getString("server");
    header.remove("server");
    // The estimated end is the latest of the start, the last sample, the last plan and every cue
    // time; for example, start 100, last sample 900, last plan 950 and a cue at 980 give 980.
    long endedAt =
        Math.max(
            Math.max(
                header.getLong("startedAt"),
                samples
                    .getJSONObject(
                        samples.length()
                            - 1)
                    .getLong("time")),
            plans.getJSONObject(plans.length() - 1).getLong("time"));
    for (int index = 0; index < cues.length(); index++)
      endedAt = Math.max(endedAt, cues.getJSONObject(index).getLong("time"));
    String trackReason = reason;
    // A finish line overrides the estimate with its own end time, elapsed duration and reason, and
    // endTimeEstimated becomes false.
    if (finish != null) {
      endedAt = Math.max(header.getLong("startedAt"), finish.getLong("endedAt"));
      header.put("elapsedMillis", finish.getLong("elapsedMillis"));
      trackReason = finish.getString("reason");
    }
    header
        .put("endedAt", endedAt)
        .put("endTimeEstimated", finish == null)
        .put("reason", trackReason)
        .put("samples", samples)
        .put("plans", plans)
        .put("speech", cues);
    // The manifest is written through an AtomicFile named after the track id, so readers never see
    // a half-written manifest.
    AtomicFile pending =
        new AtomicFile(
            new File(
                file.getParentFile(),
                header.getString("id") + ".pending"));
    FileOutputStream output = null;
    try {
      output = pending.startWrite();
      output.write(
          new JSONObject()
              .put("server", server)
              .put("body", header)
              .toString()
              .getBytes(StandardCharsets.UTF_8));
      pending.finishWrite(output);
    } catch (Exception failure) {
      pending.failWrite(output);
      throw failure;
    }
    // The record file is removed only after the manifest has been committed.
    file.delete();
  }

  /**
   * Schedules the persisted job, then also tries an immediate upload when the job component is
   * enabled and a network is active. Runtime errors are only logged, and the files stay on disk
   * for the job to retry.
   */
  public static void startUpload(Context context) {
    NavigationTrackRecorder.scheduleUploadJob(context);
    try {
      if (context
              .getPackageManager()
              .getComponentEnabledSetting(
                  new ComponentName(
                      context,
                      NavigationTrackUploadJob.class))
          == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) return;
      ConnectivityManager manager =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (manager == null || manager.getActiveNetwork() == null) return;
      uploadExecutor.execute(
          new UploadTask(context, 2));
    } catch (RuntimeException exception) {
      Log.w("NavigationTrack", "保留后台上传重试", exception);
    }
  }

  public static boolean uploadPendingTracks(Context context) {
    File directory = new File(context.getFilesDir(), "navigation-tracks");
    File[] files = directory.listFiles(new ExtensionFilter(0));
    // A null listing is reported as nothing left to do.
    if (files == null) return true;
    // Files are sorted oldest modification first, then by name; a failure below touches its file,
    // which moves it to the back of the next batch.
    java.util.Arrays.sort(
        files,
        java.util.Comparator.<File>comparingLong(File::lastModified)
            .thenComparing(java.io.File::getName));
    int uploaded = 0;
    boolean allComplete = true;
    for (File pending : files) {
      // At most five files are tried per call, and reaching a sixth returns false so the caller
      // knows work remains; retired files count toward the five.
      if (uploaded++ >= 5) return false;
      HttpURLConnection connection = null;
      try {
        JSONObject manifest =
            new JSONObject(
                new String(
                    new AtomicFile(pending)
                        .readFully(),
                    StandardCharsets.UTF_8));
        JSONObject body = manifest.getJSONObject("body");
        if (NavigationTrackRecorder.retireAutoTrack(pending, body)) continue;
        // All trailing slashes are stripped before the upload path is appended.
        String location = manifest.getString("server").replaceAll("/+$", "");
        URL target = new URL(location + "/api/navigation-tracks/upload");
        // A non-HTTPS server raises an error, which leaves the file for a later batch.
        if (!"https".equals(target.getProtocol())) throw new IOException("上传地址必须使用 HTTPS");
        connection = (HttpURLConnection) target.openConnection();
        send(connection, target, body);
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (java.io.InputStream input = connection.getInputStream()) {
          byte[] buffer = new byte[1024]; int count;
          while ((count = input.read(buffer)) != -1) {
            // Reading fails once more than 8192 bytes have been buffered.
            if (data.size() > 8192) throw new IOException("invalid response");
            data.write(buffer, 0, count);
          }
        }
        JSONObject result = new JSONObject(new String(data.toByteArray(), "UTF-8"));
        // The file is deleted only if the server answers with status stored and the same track id;
        // any other answer counts as a failure.
        if (!"stored".equals(result.optString("status")) || !body.getString("id").equals(result.optString("id"))) throw new IOException("未确认保存");
        // If the delete fails, the batch is marked incomplete and no error is recorded; on success
        // the time is stored and lastError is cleared.
        if (!pending.delete()) allComplete = false;
        else context.getSharedPreferences("navigation-upload", Context.MODE_PRIVATE).edit().putLong("lastSuccess", System.currentTimeMillis()).remove("lastError").apply();
      } catch (Exception error) {
        allComplete = false;
        // 失败时保留原始 pending 文件。
        // 更新修改时间，让下一批优先处理最久未尝试的行程。
        pending.setLastModified(System.currentTimeMillis());
        // An IOException stores a retry message, and any other error stores a message saying the
        // track needs checking.
        context.getSharedPreferences("navigation-upload", Context.MODE_PRIVATE).edit().putString("lastError", error instanceof IOException ? "网络或服务器暂时未确认，请稍后重试" : "轨迹待检查，原始记录已保留").apply();
        Log.w("NavigationTrack", "上传未完成，稍后重试", error);
      } finally {
        if (connection != null) connection.disconnect();
      }
    }
    return allComplete;
  }

  /** Sends body as a JSON POST on connection, with the web views' cookies for target. */
  static void send(HttpURLConnection connection, URL target, JSONObject body) throws IOException {
    // Redirects are not followed, so the body and cookies go only to the URL built from the
    // manifest.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(30000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    // The web view cookies and the extra header are attached only over HTTPS.
    if ("https".equals(target.getProtocol())) {
      String cookie = CookieManager.getInstance().getCookie(target.toString());
      if (cookie != null) connection.setRequestProperty("Cookie", cookie);
      connection.setRequestProperty("X-Life-Request", "1");
    }
    final byte[] requestBody = body.toString().getBytes(StandardCharsets.UTF_8);
    // Fixed-length streaming sends the exact byte count as the content length.
    connection.setFixedLengthStreamingMode(requestBody.length);
    try (OutputStream output = connection.getOutputStream()) {
      output.write(requestBody);
    }
  }

  /**
   * Builds a provenance object for a list of samples using the same mock rule as finalizeTrack:
   * any true gives true, and all known and false gives false. Anything else gives null, including
   * an empty list, because allKnown then starts false.
   */
  public static JSONObject buildHeader(
      Context context, String source, ArrayList<ZallenoLocationSample> samples)
      throws IOException, JSONException {
    SharedPreferences preferences =
        context.getSharedPreferences("navigation-upload", Context.MODE_PRIVATE);
    String value =
        preferences.getString(
            "installationId", null);
    // A stored id is replaced when it is not 36 hex digits or dashes, and the new id is committed
    // synchronously.
    if (value == null || !value.matches("[0-9a-fA-F-]{36}")) {
      value = UUID.randomUUID().toString();
      if (!preferences.edit().putString("installationId", value).commit())
        throw new IOException("无法保存轨迹来源编号");
    }
    boolean allKnown = !samples.isEmpty(), anyMock = false;
    for (ZallenoLocationSample sample : samples) {
      allKnown &= sample.getMock() != null;
      anyMock |= Boolean.TRUE.equals(sample.getMock());
    }
    return new JSONObject()
        .put("source", source)
        .put("installationId", value)
        .put("mock", anyMock ? Boolean.TRUE : allKnown ? Boolean.FALSE : JSONObject.NULL);
  }

  /**
   * Schedules the upload job only when the filter finds files and the job component is not
   * disabled.
   */
  public static void scheduleUploadJob(Context context) {
    File[] files =
        new File(
                context.getFilesDir(),
                "navigation-tracks")
            .listFiles(new ExtensionFilter(2));
    if (files == null || files.length == 0)
      return;
    try {
      ComponentName job =
          new ComponentName(
              context,
              NavigationTrackUploadJob.class);
      if (context
              .getPackageManager()
              .getComponentEnabledSetting(job)
          == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) return;
      final JobScheduler scheduler =
          (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      if (scheduler != null)
        scheduler.schedule(
            new JobInfo.Builder(5920846, job)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(JobInfo.DEFAULT_INITIAL_BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build());
    } catch (RuntimeException exception) {
      Log.w("NavigationTrack", "后台任务暂不可用，轨迹已保留", exception);
    }
  }
}
