/*
 * Extends the navigation foreground service with delivery tasks. startTask checks a task's vehicle
 * and revision against the running one, sets languages, starts navigation and tracking, applies
 * the voice switch and decides whether a journey recorder exists. The overridden callbacks feed
 * that recorder: status messages, route updates and location samples are timestamped on the
 * calling thread and queued on NavigationTrackRecorder.writeExecutor, while navigation events are
 * passed to it directly. Location failures go to each consumer in resultConsumers instead.
 * naviParams holds the last accepted task, which later startTask calls compare against.
 */
package cn.zalleno.mapsdk.delivery;

import callbacks.NavigationCallbacks;

import app.delivery.ui.LocationFailure;

import app.localization.LanguageCodes;

import app.location.LocationTracker;

import app.maps.support.SdkUtils;

import app.navigation.NavigationController;

import app.routing.RouteEngine;

import android.media.AudioManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.ModeTransitionState;
import cn.zalleno.mapsdk.internal.GuidanceController;
import cn.zalleno.mapsdk.internal.JournalRestoreTask;
import cn.zalleno.mapsdk.internal.NavigationTrackTask;
import cn.zalleno.mapsdk.internal.NavigationTrackRecorder;
import cn.zalleno.mapsdk.internal.MarkerOptions2;
import cn.zalleno.mapsdk.internal.VoiceGuide;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.Consumer;

public final class DeliveryNavigationService extends NavigationForegroundService {
    /**
     * Null until the first startTask completes; it is assigned only after navigation and tracking
     * have started, so a call that throws before then leaves the previous task's values for
     * revision checks.
     */
    public DeliveryNaviParams naviParams;
    /**
     * Null when the current task does not record its journey; every callback checks it before
     * recording.
     */
    public NavigationTrackRecorder journeyRecorder;
    public final LinkedHashSet<Consumer<LocationFailure>> resultConsumers = new LinkedHashSet<>();
    @Override
    public LocationTracker createLocationTracker() {
        return new LocationTracker(new RouteEngine(MarkerOptions2.getInstance(this)));
    }

    @Override
    public void onNavigationEvent(String port, String service, int provider, Map<String, String> diagnostics) {
        // Recorded synchronously on the calling thread, with an empty string and three nulls
        // filling the arguments this callback does not supply.
        if (journeyRecorder != null) journeyRecorder.onEventReported(port, service, provider, "", null, null, diagnostics);
    }

    @Override
    public void onStatusMessage(String route) {
        if (journeyRecorder != null) {
            // Both clocks are read here, before queuing, so the recorded times reflect when the
            // status arrived rather than when the executor runs the task.
            long currentTimeMillis = System.currentTimeMillis();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            NavigationTrackRecorder.writeExecutor.execute(
                    new JournalRestoreTask(journeyRecorder, route, currentTimeMillis, elapsedRealtime));
        }
    }

    @Override
    public void onRouteUpdated(String port, ZallenoRoute service) {
        if (journeyRecorder != null) {
            long currentTimeMillis = System.currentTimeMillis();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            NavigationTrackRecorder.writeExecutor.execute(
                    new NavigationTrackTask(journeyRecorder, port, service, currentTimeMillis, elapsedRealtime, 1));
        }
    }

    @Override
    public void onLocationFailure(String port, String service) {
        LocationFailure failure = new LocationFailure(port, service);
        // A copy is iterated so a consumer can add or remove consumers while the failure is being
        // delivered.
        for (Consumer<LocationFailure> resultConsumer : new ArrayList<>(resultConsumers)) resultConsumer.accept(failure);
    }

    @Override
    public void onLocationSample(ZallenoLocationSample service, ZallenoRoute port) {
        if (journeyRecorder != null) {
            long currentTimeMillis = System.currentTimeMillis();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            NavigationTrackRecorder.writeExecutor.execute(
                    new NavigationTrackTask(journeyRecorder, service, port, currentTimeMillis, elapsedRealtime, 0));
        }
    }

    public void startTask(DeliveryNaviParams params, ZallenoRoute route, ZallenoLocationSample start, String navigationKey) {
        // Checks run before any state changes: only CAR is accepted, then a task with the current
        // task's ID is compared by revision. With revision 5 running, revision 4 fails as stale,
        // revision 5 with another vehicle or destination fails as a conflict, and revision 5 with
        // the same values, or revision 6, goes ahead. A different task ID skips both revision
        // checks.
        if (params.vehicleType != DeliveryVehicleType.CAR) throw new IllegalArgumentException("UNSUPPORTED_VEHICLE");
        if (naviParams != null && naviParams.taskId.equals(params.taskId) && params.revision < naviParams.revision)
            throw new IllegalArgumentException("STALE_TASK_REVISION");
        if (naviParams != null && naviParams.taskId.equals(params.taskId) && params.revision == naviParams.revision && !naviParams.sameTask(params))
            throw new IllegalArgumentException("TASK_REVISION_CONFLICT");
        // Manifest metadata, with these defaults when a key is absent, is used for navigation,
        // tracking and the journey recorder.
        String serviceUrl = SdkUtils.readMetaDataString(this, "cn.zalleno.maps.SERVICE_URL", "https://maps.example");
        String datasetId = SdkUtils.readMetaDataString(this, "cn.zalleno.maps.DATASET_ID", "town");
        String language = params.language;
        ensureNavigation();
        // navLanguage keeps the normalized navigation language, but the second setLanguage call
        // below leaves the controller on the effective voice language.
        navLanguage = LanguageCodes.normalize(language);
        if (this.controller != null) this.controller.setLanguage(navLanguage);
        String effectiveVoiceLanguage = params.getEffectiveVoiceLanguage();
        ensureNavigation(); // Ensure the navigation controller exists.
        this.controller.setLanguage(effectiveVoiceLanguage); // Set the language for navigation voice.
        ZallenoLatLng keys = params.destination.toLatLng();
        String destinationName = params.destinationName;
        startNavigation(serviceUrl, datasetId, route, keys, destinationName, start, new NavigationCallbacks());
        startTracking(serviceUrl, datasetId, route, destinationName, navigationKey);
        this.naviParams = params;    // Store the provided navigation parameters.
        boolean voiceEnabled = params.voiceEnabled;
        ensureNavigation();
        NavigationController navigation = this.controller;
        // prepareVoice runs on every start, whether or not the voice switch changes.
        navigation.prepareVoice();
        // Apply the voice switch only when it changes.
        if (navigation.voiceGuidance.enabled != voiceEnabled) {
            VoiceGuide voice = navigation.voiceGuidance;
            // This repeats the outer check, so the speed tracker is reset whenever the switch
            // flips, in either direction.
            if (voice.enabled != voiceEnabled) {
                GuidanceController guidanceController = voice.cueState;
                if (guidanceController != null) {
                    guidanceController.speedTracker = new ModeTransitionState(120.0, 1.2, 120000L);
                }
            }
            voice.enabled = voiceEnabled;
            // Turning voice off reports an interrupted utterance if one is playing. It then clears
            // current and queued speech, increments generation, stops TextToSpeech and
            // releases audio focus.
            if (!voiceEnabled) {
                voice.rerouteFlag = false;
                if (voice.speaking) {
                    voice.notifyEvent("interrupted", voice.currentText, "语音已关闭");
                }
                GuidanceController guidanceController = voice.cueState;
                if (guidanceController != null) {
                    guidanceController.lastPrompt = null;
                }
                voice.speaking = false;
                voice.currentText = null;
                voice.focusRequestPending = false;
                voice.pendingText = null;
                voice.generation++;
                voice.suppressedText = null;
                voice.cancelTtsTimeout();
                TextToSpeech textToSpeech = voice.tts;
                if (textToSpeech != null) {
                    textToSpeech.stop();
                }
                voice.abandonFocus();
                voice.releasePlayer();
                voice.deleteWavFile();
            } else {
                AudioManager audioManager = voice.audioManager;
                // A muted media stream only adds a status warning; the confirmation prompt is
                // still requested.
                if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    voice.callback.notifyStatus("媒体音量为 0，请调高手机媒体音量");
                }
                voice.requestSpeech("语音播报已开启");
            }
        }
        // State is published and the foreground notification refreshed only after the voice
        // setting is applied.
        publishState();
        updateForegroundState();
        // Created last, so callbacks fired during startNavigation and startTracking still see the
        // previous task's recorder or none; a task without recordJourney clears it.
        journeyRecorder = params.recordJourney ? new NavigationTrackRecorder(this, serviceUrl) : null;
    }

}
