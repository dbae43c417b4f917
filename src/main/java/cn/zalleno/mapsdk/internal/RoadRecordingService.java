/*
 * Runs road recording in three stages. onCreate restores any unfinished journal from an AtomicFile
 * and wires a LocationTracker. onStartCommand turns a record-road intent, or a system restart with
 * a restorable draft, into active sampling. saveDraft hands copies of the collected points and
 * samples to a single-thread executor. The recording flag decides whether the service stays
 * sticky, whether the notification is reposted and whether onDestroy saves. Tick tasks run on the
 * main looper, so the lists and flags live on the main thread while saving works on copies.
 */
package cn.zalleno.mapsdk.internal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import compat.ForegroundNotifier;
import app.localization.LanguageCodes;
import app.location.LocationTracker;
import app.location.LocationUsage;
import app.location.LocationRequest;
import support.AudioFocusHelper;
import status.StatusListeners;
import app.tracking.DispatchAdapter;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;

import java.util.Objects;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Foreground service that keeps route recording alive outside the activity lifecycle. */
public final class RoadRecordingService extends Service {
    /**
     * Shared by startForeground, notify and the PendingIntent request code, so every update
     * replaces the one ongoing notification.
     */
    private static final int NOTIFICATION_ID = 4818;
    private static final long SAMPLE_INTERVAL_MS = 1_000;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final HashSet listeners = new HashSet<>();
    /**
     * One worker thread runs RouteSaveTask instances in submission order, so a later snapshot is
     * never written before an earlier one.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final LinkedHashMap pendingRoutes = new LinkedHashMap<>();
    /**
     * Filled from the journal in onCreate; saveDraft copies this list and the samples list rather
     * than passing them on.
     */
    public final ArrayList<ZallenoLatLng> points = new ArrayList<>();
    public final ArrayList<ZallenoLocationSample> samples = new ArrayList<>();
    public LocationTracker locationTracker;
    /**
     * Both tick tasks are posted to mainHandler once recording starts and removed with all
     * callbacks in onDestroy.
     */
    public final ServiceTickTask sampleTask = new ServiceTickTask(this, 0);
    public final ServiceTickTask saveTask = new ServiceTickTask(this, 1);
    /**
     * onCreate makes it not reference counted, so a single release frees it however often it was
     * acquired.
     */
    public PowerManager.WakeLock wakeLock;
    public AtomicFile recordingFile;
    public String requestId;
    public String routeName;
    public int segment;
    /**
     * Journal JSON text; a non-null value is required for saving and for starting or resuming
     * recording.
     */
    public String draftJson;
    public ZallenoLocationSample lastAccepted;
    public long lastFixAtMillis;
    public boolean foregroundStarted;
    public String language = "zh-CN";
    public String statusText = "";
    public String statusDetail = "";
    public boolean recording;
    /**
     * Set when a journal was read or a start failed; onStartCommand needs it to resume after a
     * null-intent restart.
     */
    public boolean restorable;
    public boolean resumePending;
    public boolean paused;
    public boolean destroyed;
    public boolean signalLost;
    public boolean pendingStart;
    public long lastFixElapsed;
    public long startedAtMillis;
    public long lastSavedAt;

    @Override public final void onCreate() {
        super.onCreate();
        Context context = this;
        while (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext == context) {
                break;
            }
            context = baseContext;
        }
        language = LanguageCodes.normalize(getResources().getConfiguration().locale.toLanguageTag());
        recordingFile = new AtomicFile(new File(getFilesDir(), "active-road-recording.json"));
        // A missing journal throws FileNotFoundException and leaves every field at its default;
        // any other failure only sets a status message, though lists may keep entries added before
        // it.
        try {
            JSONObject journal = new JSONObject(new String(recordingFile.readFully(), StandardCharsets.UTF_8));
            requestId = journal.getString("requestId");
            draftJson = journal.toString();
            journal.optString("recordingGroupId", requestId);
            routeName = journal.optString("name");
            segment = journal.optInt("recordingSegment", 1);
            // Both arrays are optional, but a missing required field in any entry ends the restore
            // through the catch below.
            JSONArray pointArray = journal.optJSONArray("points");
            JSONArray sampleArray = journal.optJSONArray("samples");
            if (pointArray != null) {
                for (int index = 0; index < pointArray.length(); index++) {
                    JSONObject point = pointArray.getJSONObject(index);
                    points.add(new ZallenoLatLng(point.getDouble("latitude"), point.getDouble("longitude")));
                }
            }
            if (sampleArray != null) {
                for (int index = 0; index < sampleArray.length(); index++) {
                    JSONObject sample = sampleArray.getJSONObject(index);
                    // Speed and bearing default to 0, the two further float fields are NaN, and
                    // mock stays null unless present and non-null.
                    samples.add(new ZallenoLocationSample(
                            new ZallenoLatLng(sample.getDouble("latitude"), sample.getDouble("longitude")),
                            (float) sample.getDouble("accuracyMeters"),
                            (float) sample.optDouble("speedMetersPerSecond", 0.0),
                            (float) sample.optDouble("bearingDegrees", 0.0),
                            sample.getLong("recordedAtMillis"), Float.NaN, Float.NaN,
                            sample.has("mock") && !sample.isNull("mock")
                                    ? Boolean.valueOf(sample.getBoolean("mock")) : null));
                }
            }
            // The newest restored sample becomes the last accepted fix, with its time as
            // lastFixAtMillis.
            if (!samples.isEmpty()) {
                lastAccepted = samples.get(samples.size() - 1);
                lastFixAtMillis = lastAccepted.getRecordedAtMillis();
            }
            // These flags let onStartCommand resume this draft when the system restarts the
            // service with a null intent.
            restorable = true;
            resumePending = true;
            statusText = LanguageCodes.translate(language, "发现未完成录制，可继续录制");
        }
        catch (FileNotFoundException ignored) { }
        catch (Exception error) {
            // A corrupt journal must not prevent startup.
            Log.w("RoadRecording", "Cannot restore recording journal", error);
            statusText = LanguageCodes.translate(
                    language, "已有轨迹已保留，请从已录线路查看");
        }
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":road-recording");
        wakeLock.setReferenceCounted(false);
        locationTracker = new LocationTracker(this);
        LocationUsage usage = LocationUsage.COLLECTION;
        locationTracker.checkMainThread();
        Objects.requireNonNull(usage);
        locationTracker.usage = usage;
        // One fix per SAMPLE_INTERVAL_MS, without reusing a last known location.
        LocationRequest request = new LocationRequest();
        request.setIntervalMs(SAMPLE_INTERVAL_MS);
        request.useLastLocation = false;
        locationTracker.updateOptions(request);
        DispatchAdapter callback = new DispatchAdapter(8, this);
        locationTracker.checkMainThread();
        locationTracker.callback = callback;
        // Notification channels exist only from API 26, and the channel must be registered before
        // the foreground notification in onStartCommand.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            AudioFocusHelper.prepareChannel();
            notificationManager.createNotificationChannel(
                    AudioFocusHelper.createChannel(LanguageCodes.translate(language, "线路录制")));
        }
    }

    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is how the system restarts a sticky service; with a restorable draft and
        // no active recording, a record-road intent for the stored requestId is built and
        // recording is switched on.
        if (intent == null && restorable && draftJson != null && !recording) {
            intent = new Intent(this, RoadRecordingService.class).setAction("record-road")
                    .putExtra("recordingId", requestId);
            recording = true;
            resumePending = true;
        }
        // Any other action is ignored and the service is not restarted for it.
        if (intent == null || !"record-road".equals(intent.getAction())) return START_NOT_STICKY;
        // Foreground is entered before any check because a service started in the foreground must
        // call startForeground promptly; if nothing is to be recorded it leaves the foreground
        // again and stops.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundNotifier.startForegroundCompat(this, buildNotification());
            } else {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
            if (draftJson == null || !recording) {
                stopForeground(true);
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            // Only the first start whose recordingId matches requestId posts the tick tasks,
            // starts location updates and writes a draft; repeated starts fall through.
            if (!foregroundStarted && Objects.equals(requestId, intent.getStringExtra("recordingId"))) {
                statusText = LanguageCodes.translate(language, "线路录制中 · 锁屏后继续采集");
                foregroundStarted = true;
                mainHandler.post(sampleTask);
                mainHandler.post(saveTask);
                locationTracker.start();
                saveDraft(false);
                updateNotification();
            }
        } catch (RuntimeException error) {
            // On failure the draft is saved and marked restorable, tracking stops, the wake lock
            // is released and the service stops.
            statusText = LanguageCodes.translate(language, "无法启动后台录制：") + error.getMessage();
            saveDraft(false); recording = false; restorable = true; locationTracker.stop();
            if (wakeLock.isHeld()) wakeLock.release();
            stopForeground(true); updateNotification(); stopSelf();
        }
        // Sticky only while recording, so the system recreates the service and the null-intent
        // branch above resumes it.
        return recording ? START_STICKY : START_NOT_STICKY;
    }

    public final void updateNotification() {
        // Reposting with the same ID updates the ongoing notification in place; nothing is posted
        // once recording is off.
        if (recording) getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification());
        // A registered listener ends in a NullPointerException.
        Iterator iterator = new ArrayList<>(listeners).iterator();
        if (iterator.hasNext()) {
            StatusListeners.verify(iterator.next());
            throw null;
        }
    }

    public final Notification buildNotification() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // From API 26 the builder comes from AudioFocusHelper, the class that also created the
        // channel in onCreate.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? AudioFocusHelper.createBuilder(this)
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(LanguageCodes.translate(language, "线路录制中"))
                .setContentText(statusText + (statusDetail.isEmpty() ? "" : " · " + statusDetail))
                .setOngoing(true).setOnlyAlertOnce(true);
        // Without a launch intent the notification has no tap action; FLAG_IMMUTABLE is required
        // for PendingIntents from API 31.
        if (launch != null) builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID,
                launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return builder.build();
    }

    public final void saveDraft(boolean uploadPrepared) {
        // Nothing is saved until a journal exists.
        if (draftJson == null) return;
        // lastSavedAt uses the monotonic clock, while the saved end time is wall-clock time.
        lastSavedAt = SystemClock.elapsedRealtime();
        long endTimestamp = System.currentTimeMillis();
        String metadata = draftJson;
        // Waiting for disk applies only to a prepared upload after recording has stopped.
        boolean waitForDisk = uploadPrepared && !recording;
        // Copies are taken on the calling thread, so the executor writes a consistent snapshot
        // while sampling keeps adding to the live lists.
        ArrayList<ZallenoLatLng> snapshotPoints = new ArrayList<>(points);
        ArrayList<ZallenoLocationSample> snapshotSamples = new ArrayList<>(samples);
        executor.execute(new RouteSaveTask(this, metadata, snapshotPoints, snapshotSamples,
                endTimestamp, uploadPrepared, waitForDisk));
    }

    @Override public final IBinder onBind(Intent intent) { return new LocalBinder(); }
    @Override public final void onDestroy() {
        // Order matters: the final draft is queued while recording is still true and before
        // executor.shutdown, which still runs queued saves but rejects new ones; removing all
        // mainHandler callbacks stops the tick tasks.
        if (recording) { saveDraft(false); recording = false; }
        if (wakeLock.isHeld()) wakeLock.release();
        destroyed = true; listeners.clear(); mainHandler.removeCallbacksAndMessages(null);
        locationTracker.destroy(); executor.shutdown(); super.onDestroy();
    }
}
