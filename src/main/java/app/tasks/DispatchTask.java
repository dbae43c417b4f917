/*
 * Runs one of many small deferred actions, picked by an integer taskType, so one Runnable class
 * can be posted to handlers, executors and jobs. The constructor stores a target, the type and a
 * payload. run casts target and payload to the classes that type expects and performs one action.
 * These actions include posting a delayed task for the profile installer, reporting stopped
 * location tracking, finishing upload jobs, replaying voice text, cancelling an HTTP request and
 * forwarding results to map library callbacks. The road upload branch is the largest: it walks a
 * queue of JSON records on disk, uploads each one and persists its new state.
 */
package app.tasks;

import app.location.PlatformListener;
import app.location.PlatformSource;
import app.location.LocationFix;
import app.delivery.ui.LocationClient;

import app.map.VersionedExecutor;
import app.map.MapLoadListener;
import app.map.MapContainerView;

import app.tracking.DispatchAdapter;

import app.ui.MapErrorCallback;
import app.ui.MainActivityAction;

import app.navigation.SerialExecutor;

import app.maps.support.ApiRequest;
import app.maps.support.HttpClient;

import app.navigation2.TrackLineWriter;

import common.TypefaceHolder;

import cn.zalleno.mapsdk.internal.ExtensionFilter;
import cn.zalleno.mapsdk.internal.LastModifiedExtractor;
import cn.zalleno.mapsdk.internal.NavigationTrackRecorder;
import cn.zalleno.mapsdk.internal.NavigationTrackUploadJob;
import cn.zalleno.mapsdk.internal.RoadUploadJob;
import cn.zalleno.mapsdk.internal.RouteUtils;
import cn.zalleno.mapsdk.internal.UploadState;
import cn.zalleno.mapsdk.internal.VoiceGuide;
import cn.zalleno.mapsdk.internal.UploadRejectedException;
import cn.zalleno.mapsdk.internal.LoginRequiredException;
import cn.zalleno.runnerdemo.MainActivity;
import cn.zalleno.runnerdemo.PlacePickerActivity;
import cn.zalleno.runnerdemo.QrCodeTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.maplibre.android.offline.OfflineManager;
import org.maplibre.android.offline.OfflineManager$getOfflineRegion$1;
import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegion$delete$1;
import org.maplibre.android.offline.OfflineRegion$invalidate$1;
import org.maplibre.android.offline.OfflineRegion$setObserver$1;
import org.maplibre.android.offline.OfflineRegion$updateMetadata$1;
import org.maplibre.android.offline.OfflineRegionError;
import org.maplibre.android.offline.OfflineRegionStatus;
import org.maplibre.android.snapshotter.MapSnapshot;
import org.maplibre.android.snapshotter.MapSnapshotter;

import android.app.job.JobParameters;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Log;

import androidx.profileinstaller.ProfileInstallerInitializer;

public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run; types 0 to 22 each have a branch, and any other value falls
     * through to the typeface branch.
     */
    public final int taskType;
    /**
     * Object the selected branch acts on; its expected class depends on taskType, and a mismatch
     * fails with ClassCastException at the cast.
     */
    public final Object target;
    public final Object payload;

    public DispatchTask(Object target, int taskType, Object payload) {
        this.taskType = taskType;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        if (this.taskType == 0) {
            ProfileInstallerInitializer initializer = (ProfileInstallerInitializer) this.target;
            initializer.getClass();
            // On API 28 and above an asynchronous main-looper handler is used; older levels fall
            // back to a plain Handler on the main looper.
            Handler handler = Build.VERSION.SDK_INT >= 28 ? AsyncHandlerFactory.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
            Random random = new Random();
            // The delay is 5000 plus a value in 0..999, so 5000 to 5999 ms; for example, nextInt
            // returning 237 posts the task after 5237 ms.
            int nextInt = random.nextInt(Math.max(1000, 1)) + 5000;
            Context context = (Context) this.payload;
            handler.postDelayed(new ProfileInstallTask(context, 0), nextInt);
            return;
        }
        if (this.taskType == 1) {
            LocationClient client = (LocationClient) this.target;
            client.stopTracking();
            // Tracking is stopped first; an error fix with code 5 and a fixed message goes to the
            // adapter only when the client is not closed, so a closed client reports nothing.
            if (!client.closed) {
                LocationFix fix = LocationFix.error(5, "配送位置上报已停止");
                ((DispatchAdapter) this.payload).onFix(fix);
                return;
            }
            return;
        }
        // From here the chain is inverted: a failed != test skips to the code placed after that
        // block, so type 2 is handled at the end of run.
        if (this.taskType != 2) {
            // Type 3 falls to the end of this block, where the target Consumer receives the
            // payload unchanged.
            if (this.taskType != 3) {
                if (this.taskType == 4) {
                    VersionedExecutor executor = (VersionedExecutor) this.target;
                    Object value = this.payload;
                    // Type 4 passes the payload unchanged to the executor's onError consumer.
                    executor.onError.accept(value);
                    return;
                }
                // Type 5 passes the payload, cast to Exception, to the target Consumer.
                if (this.taskType == 5) {
                    ((Consumer) this.target).accept((Exception) this.payload);
                    return;
                }
                if (this.taskType != 6) {
                    if (this.taskType == 7) {
                        int i = NavigationTrackUploadJob.JOB_ID;
                        NavigationTrackUploadJob job = (NavigationTrackUploadJob) this.target;
                        job.getClass();
                        // When uploadPendingTracks returns false, jobFinished requests a
                        // reschedule, because its second argument is the negation.
                        boolean uploadPendingTracks = NavigationTrackRecorder.uploadPendingTracks(job);
                        job.jobFinished((JobParameters) this.payload, !uploadPendingTracks);
                        return;
                    }
                    if (this.taskType == 8) {
                        VoiceGuide guide = (VoiceGuide) this.target;
                        String id = (String) this.payload;
                        // Acts only for a live, enabled guide whose current utterance id equals
                        // the payload; callbacks for an older utterance are ignored.
                        if (!guide.destroyed && guide.enabled && id.equals(guide.utteranceId)) {
                            String text = guide.currentText;
                            guide.pendingText = null;
                            // currentText is read into a local before the engine is shut down, so
                            // speakNow still gets it; a null text ends the branch after the
                            // shutdown.
                            guide.shutdownTts();
                            if (text != null) {
                                guide.speakNow(text);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    if (this.taskType == 9) {
                        RoadUploadJob job2 = (RoadUploadJob) this.target;
                        JobParameters params2 = (JobParameters) this.payload;
                        int i2 = RoadUploadJob.JOB_ID;
                        job2.getClass();
                        boolean success;
                        // Holding the RouteUtils class lock keeps this pass from running alongside
                        // other code that locks the same class, including another run of this
                        // branch.
                        synchronized (RouteUtils.class) {
                            // When the enabled preference is false nothing is uploaded and the job
                            // reports success; a missing preference counts as enabled.
                            if (!job2.getSharedPreferences("road-upload", Context.MODE_PRIVATE).getBoolean("enabled", true)) {
                                success = true;
                            } else {
                                success = true;
                                // listFiles returns null when the directory is absent or cannot be
                                // listed; that case is also reported as success.
                                File[] files = new File(job2.getFilesDir(), "road-upload-queue").listFiles(new ExtensionFilter(3));
                                if (files != null) {
                                    // Records are processed in ascending order of the long value
                                    // the extractor yields for each file.
                                    Arrays.sort(files, Comparator.comparingLong(new LastModifiedExtractor()));
                                    int attempts = 0;
                                    for (File record : files) {
                                        JSONObject json;
                                        try {
                                            json = new JSONObject(new String(new AtomicFile(record).readFully(), StandardCharsets.UTF_8));
                                            try {
                                                // Records already stored or rejected are skipped and
                                                // do not count as attempts.
                                                if (json.optString("state").equals("stored") || json.optString("state").equals("rejected")) continue;
                                                // At most five records are attempted per run; with
                                                // seven pending records, records one to five are
                                                // sent, and the sixth sets success false and stops
                                                // the loop, so the job asks to be rescheduled.
                                                if (attempts++ >= 5) {
                                                    success = false;
                                                    break;
                                                }
                                                // The record is marked uploading and written before
                                                // the network call, so that state is on disk if the
                                                // process dies mid-upload.
                                                json.put("state", "uploading");
                                                RouteUtils.writeJsonAtomically(record, json);
                                                String server = json.getString("server");
                                                JSONObject data = json.getJSONObject("body");
                                                boolean secure = json.optBoolean("commonSession");
                                                // The commonSession flag from the record, false when
                                                // absent, is passed as the third argument to upload.
                                                JSONObject response = UploadState.upload(server, data, secure);
                                                // The response is checked against the stored body
                                                // before the record is marked stored; a failed check
                                                // goes to the catch below like any upload failure.
                                                RouteUtils.validateAckResponse(json.getJSONObject("body"), response);
                                                // On success the response is kept as receipt and the
                                                // current time in milliseconds as receivedAt, and
                                                // any earlier error is removed.
                                                json.put("state", "stored").put("receipt", response).put("receivedAt", System.currentTimeMillis()).remove("error");
                                                RouteUtils.writeJsonAtomically(record, json);
                                            } catch (Exception e) {
                                                Exception error = e;
                                                // A rejection keeps success true, so rejected
                                                // records alone never trigger a reschedule; every
                                                // other failure does.
                                                boolean rejected = error instanceof UploadRejectedException;
                                                if (!rejected) {
                                                    success = false;
                                                }
                                                if (json != null) {
                                                    try {
                                                        // State becomes rejected for a rejection,
                                                        // login-required for a login failure, and pending
                                                        // otherwise; pending records are picked up again on
                                                        // a later run.
                                                        JSONObject put = json.put("state", rejected ? "rejected" : error instanceof LoginRequiredException ? "login-required" : "pending");
                                                        boolean editable = false;
                                                        if (rejected) {
                                                            int status = ((UploadRejectedException) error).statusCode;
                                                            // Only rejections with status 400, 413 or 422 are
                                                            // flagged editable; for example, a 403 rejection is
                                                            // stored with editable false.
                                                            if (status == 400 || status == 413 || status == 422) {
                                                                editable = true;
                                                            }
                                                        }
                                                        // Login failures store a fixed message; other errors
                                                        // store String.valueOf of the message, so a null
                                                        // message is saved as the text null.
                                                        put.put("editable", editable).put("error", error instanceof LoginRequiredException ? "请重新登录后重试" : String.valueOf(error.getMessage()));
                                                        RouteUtils.writeJsonAtomically(record, json);
                                                    } catch (Exception warning) {
                                                        // A failed status write is only logged, and the loop
                                                        // continues with the next record.
                                                        Log.w("RoadUpload", "Cannot persist upload status", warning);
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            // The record could not be read, so there is no status to persist.
                                            Exception error = e;
                                            boolean rejected = error instanceof UploadRejectedException;
                                            if (!rejected) {
                                                success = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // jobFinished asks for a reschedule exactly when success is false.
                        job2.jobFinished(params2, !success);
                        return;
                    }
                    if (this.taskType == 10) {
                        TrackLineWriter writer = (TrackLineWriter) this.target;
                        JSONObject line = (JSONObject) this.payload;
                        writer.write(line);
                        return;
                    }
                    if (this.taskType != 11) {
                        if (this.taskType != 12) {
                            if (this.taskType == 13) {
                                String qrCode = (String) this.payload;
                                int mode = MainActivity.mode;
                                MainActivity activity = (MainActivity) this.target;
                                activity.getClass();
                                try {
                                    // The bitmap is built on the calling thread; both the result
                                    // and the failure path are handed to the UI thread.
                                    Bitmap generated = MainActivity.createBitmap(qrCode);
                                    activity.runOnUiThread(new QrCodeTask(activity, qrCode, generated, 5));
                                    return;
                                } catch (Exception e) {
                                    // Any exception from createBitmap, not only encoding errors,
                                    // posts action 8 instead of a bitmap.
                                    activity.runOnUiThread(new MainActivityAction(activity, 8));
                                    return;
                                }
                            }
                            // Types 14 to 22 forward target and payload unchanged to static
                            // helpers of the offline-region, offline-manager and snapshotter
                            // classes.
                            if (this.taskType != 14) {
                                if (this.taskType != 15) {
                                    if (this.taskType != 16) {
                                        if (this.taskType != 17) {
                                            if (this.taskType != 18) {
                                                if (this.taskType != 19) {
                                                    if (this.taskType == 20) {
                                                        OfflineRegion$updateMetadata$1.b((OfflineRegion.OfflineRegionUpdateMetadataCallback) this.target, (String) this.payload);
                                                        return;
                                                    }
                                                    if (this.taskType == 21) {
                                                        MapSnapshotter.b((MapSnapshotter) this.target, (MapSnapshot) this.payload);
                                                        return;
                                                    }
                                                    // Every taskType above 22 or below 0 ends here,
                                                    // where the target must be a TypefaceHolder; type 22
                                                    // goes to the line after this block.
                                                    if (this.taskType != 22) {
                                                        ((TypefaceHolder) this.target).onTypefaceReady((Typeface) this.payload);
                                                        return;
                                                    }
                                                    MapSnapshotter.a((MapSnapshotter) this.target, (String) this.payload);
                                                    return;
                                                }
                                                OfflineRegion$setObserver$1.c((OfflineRegion.OfflineRegionObserver) this.target, (OfflineRegionStatus) this.payload);
                                                return;
                                            }
                                            OfflineRegion$setObserver$1.b((OfflineRegion.OfflineRegionObserver) this.target, (OfflineRegionError) this.payload);
                                            return;
                                        }
                                        OfflineRegion$invalidate$1.b((OfflineRegion) this.target, (OfflineRegion.OfflineRegionInvalidateCallback) this.payload);
                                        return;
                                    }
                                    OfflineRegion$delete$1.a((OfflineRegion) this.target, (OfflineRegion.OfflineRegionDeleteCallback) this.payload);
                                    return;
                                }
                                OfflineManager$getOfflineRegion$1.b((OfflineManager) this.target, (OfflineManager.GetOfflineRegionCallback) this.payload);
                                return;
                            }
                            OfflineManager.b((OfflineManager.MergeOfflineRegionsCallback) this.target, (String) this.payload);
                            return;
                        }
                        // Type 12 cancels a request: queued handler messages tagged with it are
                        // removed, and a Runnable future is dropped from the executor queue.
                        HttpClient client = (HttpClient) this.target;
                        ApiRequest request = (ApiRequest) this.payload;
                        client.handler.removeCallbacksAndMessages(request);
                        if (request.future instanceof Runnable) {
                            client.executor.remove((Runnable) request.future);
                        }
                        // A permit is released only if the request was still pending, so
                        // cancelling the same request twice releases one permit.
                        if (client.pending.remove(request)) {
                            client.permits.release();
                            return;
                        }
                        return;
                    }
                    // scheduleNext runs in finally, so the serial queue advances even when the
                    // task throws; the exception still propagates.
                    Runnable task = (Runnable) this.payload;
                    SerialExecutor handler = (SerialExecutor) this.target;
                    handler.getClass();
                    try {
                        task.run();
                        return;
                    } finally {
                        handler.scheduleNext();
                    }
                }
                // Type 6 handles a map filter result posted back to the view.
                MapContainerView view = (MapContainerView) this.target;
                JSONObject filter = (JSONObject) this.payload;
                // The comparison is by identity: a post carrying any filter object other than the
                // latest one is ignored, even if its content is equal.
                if (view.lastFilter == filter) {
                    // filterForced is cleared on first use, so the status text is set at most once
                    // per forcing.
                    if (view.filterForced) {
                        view.filterForced = false;
                        MapLoadListener listener = view.mapLoadListener;
                        if (listener != null) {
                            // The listener is cast to MapErrorCallback; the text is set only while
                            // that activity is not destroyed.
                            PlacePickerActivity activity2 = ((MapErrorCallback) listener).activity;
                            if (!activity2.destroyed) {
                                String status = "地图已加载，点击入口位置放置标记。";
                                activity2.statusText.setText(status);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            ((Consumer) this.target).accept(this.payload);
            return;
        }
        // Type 2 unregisters the listener when a location manager exists and swallows a
        // RuntimeException from removeUpdates; finally quits the listener's thread safely in every
        // case.
        PlatformListener listener2 = (PlatformListener) this.payload;
        PlatformSource source = (PlatformSource) this.target;
        source.getClass();
        try {
            LocationManager manager = source.locationManager;
            if (manager != null) {
                manager.removeUpdates(listener2);
            }
        } catch (RuntimeException e) {
        } finally {
            listener2.thread.quitSafely();
        }
    }
}
