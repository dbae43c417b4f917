/*
 * Speaks navigation prompts for a route, either by playing prerecorded clips chosen from the
 * prompt text or by synthesizing the text to a WAV file with a TextToSpeech engine and playing it
 * through a MediaPlayer under audio focus. Text enters through requestSpeech or onStatus, passes
 * through speakText, and then goes to speakNow, which queues clip playback on cueExecutor, or to
 * synthesizeToFile. The later steps are onUtteranceDone, preparePlayer, startPlayback and
 * finishPlayback. Every step shares mutable fields: currentText, currentCue, speaking, and a
 * generation counter that is bumped on each new request, interruption or reset. Timeouts and
 * callbacks are posted on a main-looper Handler. Before playback, a cue is checked against the
 * latest fix and is dropped or recomputed when its spoken distance has gone stale.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import support.AudioFocusHelper;
import app.delivery.ui.NamedThreadFactory;
import app.location.DispatchRunnable;
import app.tasks.DispatchTask;
import app.tracking.DispatchAdapter;
import app.routing.RouteEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VoiceGuide {
    /**
     * After a failed or timed-out prompt, onSpeechFinished sets mutedUntil this far ahead, and
     * onStatus ignores ordinary status texts until then.
     */
    private static final long TEMPORARY_STATUS_MUTE_MILLIS = 3_000;
    /**
     * Weight on the seconds between request and playback start when markSpeechStarted updates
     * speedFactor; the old factor keeps a weight of 0.3.
     */
    private static final double REFERENCE_SPEED_FACTOR = 0.7;
    /**
     * Lower and upper bounds for speedFactor after each update in markSpeechStarted.
     */
    private static final double MIN_SPEED_FACTOR = 0.35;
    private static final double MAX_SPEED_FACTOR = 3;

    public final Context context;
    /**
     * Main-looper handler; all timeout tasks, the device callback and the focus-change listener
     * are posted to or delivered on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DispatchAdapter callback;
    public final AudioManager audioManager;
    /**
     * Package names of installed TTS services, filled once by loadTtsPackages; queueIndex is the
     * next entry playNextInQueue will try.
     */
    public final ArrayList<String> ttsPackages = new ArrayList<>();
    public int queueIndex;
    public TextToSpeech tts;
    public boolean ttsReady;
    public MediaPlayer mediaPlayer;
    public AudioTrack audioTrack;
    /**
     * Volatile so that a write on one thread is visible to reads on any other thread without
     * holding the lock.
     */
    public volatile boolean destroyed;
    public volatile boolean enabled;
    /**
     * Incremented by every new request, interruption, reset and clip playback; speakNow hands the
     * incremented value to its queued VoiceTask.
     */
    public volatile int generation;
    /**
     * Grows by one per requestSpeech and is reported as the requestId diagnostic metric.
     */
    public long requestId;
    public boolean hasAudioFocus;
    public boolean focusRequestPending;
    /**
     * Earliest elapsedRealtime at which requestAudioFocus may ask again; 0 means no wait.
     * onDeviceChanged and a denied request push it forward.
     */
    public long focusRetryTime;

    public ZallenoNavigationProgress progress;
    public GeoPoint gpsFix;
    public long fixTime;
    public long requestTime;
    public long speechStartTime;
    /**
     * Until this elapsedRealtime, onStatus drops status texts and the signal warning is held back.
     */
    public long mutedUntil;
    /**
     * One-shot action run after the current prompt ends or is interrupted; it is cleared before
     * running, so it runs at most once, and requestSpeech and resetState discard it.
     */
    public Runnable afterSpeechTask;

    public String currentText;
    public double distanceBase;
    public long lastSpeakRealtime;
    /**
     * Set by onStatus just before it requests speech; finishing, failing or interrupting a prompt
     * clears it, and onPlaybackInterrupted carries it over to the replay.
     */
    public boolean rerouteFlag;
    public GuidanceController cueState;
    /**
     * Last status prompt that finished successfully (U-turn, direction check or weak signal);
     * onStatus will not speak the same text again until resetState or setGuide clears it.
     */
    public String suppressedText;
    /**
     * Adaptive factor, starting at 1.2, that markSpeechStarted blends with the measured start
     * delay; validateCurrentCue and isCueStillValid pass it, clamped to 0.2..3, into refreshed
     * fixes.
     */
    public double speedFactor;
    /**
     * Cache-dir WAV named after utteranceId that holds synthesized speech; deleteWavFile clears
     * the field at once and deletes the file in the background.
     */
    public File wavFile;
    /**
     * Id of the synthesis in flight; onUtteranceDone ignores any other id, and null means nothing
     * is being synthesized.
     */
    public String utteranceId;
    /**
     * Route-step prompt now being spoken; validateCurrentCue checks it before playback, and
     * onSpeechFinished uses the controller's copy for spoken-step bookkeeping.
     */
    public VoicePrompt currentCue;
    /**
     * Text waiting for a usable engine; shutdownTts speaks it through clips if it is still set.
     */
    public String pendingText;
    public final AudioFocusListener focusListener = new AudioFocusListener(this);
    public NavigationState guide;
    public NavigationState pendingGuide;
    public ZallenoRoute route;
    public final Object lock = new Object();
    public String lastTextKey;
    public long lastPlayTime;
    /**
     * Future of the last task given to cueExecutor; a newer submitTask or interruptSpeech cancels
     * it without interrupting a running task.
     */
    public Future pendingTask;
    /**
     * Counts engine reloads for the current request; onUtteranceDone allows one reload before
     * falling back to clips.
     */
    public int retryCount;
    /**
     * Set by the first markSpeechStarted for a request so the speed update and "started" event
     * happen once; requestSpeech and interruptSpeech clear it.
     */
    public boolean started;
    public boolean speaking;
    /**
     * While set, onSpeechFinished sets suppressUntil 1.5 s ahead after success or 3 s ahead after
     * failure; markSpeechStarted clears it when the repeat cue starts.
     */
    public boolean suppressCue;
    public long suppressUntil;
    /**
     * When its state string equals the text being resolved, resolveSoundFiles uses a copy of its
     * owner list as the clips; isRepeatCue compares that state with currentText.
     */
    public RouteEngine repeatCue;
    /**
     * "zh" speaks text as is; any other value makes speakText build the spoken phrase from the
     * clip table and makes speakNow pick clips for that locale.
     */
    public volatile String locale = "zh";
    public DiagnosticListener diagnosticListener;
    public final GuidanceTextParser cueMatcher = new GuidanceTextParser();
    /**
     * Signal-loss timestamps used by onStatus; -1 in a field means that moment has not happened.
     */
    public final GpsSignalTimer deviationState;
    public PlaybackMonitor flushTask;
    public WavSampleCache pcmCache;
    public CueLogger ttsLogger;
    /**
     * Read once from private preferences, defaulting to true when the key is absent.
     */
    public final boolean pcmEnabled;
    /**
     * When set, speakNow reports the prompt as failed instead of playing it; requestSpeech clears
     * it.
     */
    public boolean skipNextSpeech;
    /**
     * True means speakText skips the engine and plays clips via speakNow. It starts true,
     * loadTtsPackages clears it, and shutdownTts sets it again.
     */
    public boolean ttsUseFallback;
    public FocusChangeTask initTimeoutTask;
    public PlaybackCallbackTask playerTimeoutTask;
    /**
     * Incremented for each engine created or shut down; createTtsEngine gives the value to both
     * the init listener and the init timeout task it makes.
     */
    public int ttsGeneration;
    public DispatchTask ttsTimeoutTask;
    /**
     * Output device ids seen last; onDeviceChanged compares a fresh set with it to detect a
     * change.
     */
    public final HashSet<Integer> deviceIds = new HashSet<>();
    public final DeviceChangeListener deviceCallback = new DeviceChangeListener(this);
    public final HashSet seenIds = new HashSet<>();
    public final HashSet pendingKeys = new HashSet<>();
    /**
     * One thread with a one-slot queue and the default abort policy, so execute throws
     * RejectedExecutionException when the thread is busy and the slot is full.
     */
    public final ThreadPoolExecutor singleExecutor;
    public int focusResult;
    /**
     * One thread with an unbounded queue; submitTask keeps at most one of its own tasks waiting by
     * cancelling and removing the previous one.
     */
    public final ThreadPoolExecutor cueExecutor;
    public final AudioAttributes audioAttributes;
    /**
     * Runs background file deletion and AudioTrack release one task at a time; with zero core
     * threads, the single thread exits after 2 s idle and is recreated on demand.
     */
    public static final ThreadPoolExecutor sharedExecutor = new ThreadPoolExecutor(
            0,
            1,
            2,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            new NamedThreadFactory(7)
    );
    /**
     * Built on first use in requestAudioFocus on API 26 and later and reused after that, so
     * abandonFocus releases the same request object.
     */
    public AudioFocusRequest focusRequest;

    /**
     * Initial state is clip playback (ttsUseFallback true) at speedFactor 1.2. The current output
     * devices are recorded before the device callback is registered, so the first change event has
     * a baseline to compare against.
     */
    public VoiceGuide(Context context, DispatchAdapter callback) {
        GpsSignalTimer timer = new GpsSignalTimer();
        timer.lossStartMillis = -1L;
        timer.pendingSinceMillis = -1L;
        timer.lastFixMillis = -1L;
        deviationState = timer;
        speedFactor = 1.2;
        lastTextKey = "";
        singleExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(1), new NamedThreadFactory(5));
        cueExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(6));
        this.context = context.getApplicationContext();
        enabled = true;
        pcmEnabled = this.context.getSharedPreferences("zalleno-voice", Context.MODE_PRIVATE)
                .getBoolean("pcm", true);
        this.callback = callback;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            deviceIds.addAll(currentOutputDeviceIds());
            audioManager.registerAudioDeviceCallback(deviceCallback, handler);
        }
        audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        ttsUseFallback = true;
    }

    /**
     * Builds a readable label for logs: a fixed message when no device is given, otherwise the
     * product name and numeric type.
     */
    public static String describeOutputDevice(AudioDeviceInfo device) {
        return device == null
                ? "系统未返回输出设备"
                : device.getProductName() + "（类型 " + device.getType() + "）";
    }

    /**
     * Returns the first run of digits before the first '米', or -1 when there is no '米', it is the
     * first character, no digit precedes it, or the text mentions "公里". For example, "前方150米左转"
     * gives 150, while "沿当前道路继续行驶2公里" gives -1.
     */
    public static int parseMeters(String text) {
        int index = text.indexOf('米');
        if (index <= 0 || text.contains("公里")) {
            return -1;
        }
        int result = 0;
        boolean digit = false;
        for (int i = 0; i < index; i++) {
            char ch = text.charAt(i);
            if (ch >= '0' && ch <= '9') {
                result = result * 10 + ch - '0';
                digit = true;
            } else if (digit) {
                break;
            }
        }
        return digit ? result : -1;
    }

    /**
     * Does nothing if the output-device id set is unchanged. On a change, it stores the new set,
     * stops any prompt in progress and gives up focus. It then holds focus requests back at least
     * 1.5 s so the next prompt is chosen from a fresh fix rather than replayed.
     */
    public static void onDeviceChanged(VoiceGuide voice) {
        if (voice.destroyed) {
            return;
        }
        Set<Integer> current = voice.currentOutputDeviceIds();
        if (current.equals(voice.deviceIds)) {
            return;
        }
        voice.deviceIds.clear();
        voice.deviceIds.addAll(current);
        voice.interruptSpeech("音频输出设备变化，等待新定位重新评估提示", false);
        voice.focusRetryTime = Math.max(
                voice.focusRetryTime,
                SystemClock.elapsedRealtime() + 1500
        );
    }

    /**
     * Reads the whole file in 8 KB chunks and throws IOException once more than 24 MiB has been
     * buffered; try-with-resources closes both streams on every exit.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                if (output.size() > 24 * 1024 * 1024) {
                    throw new IOException("Speech file too large");
                }
            }
            return output.toByteArray();
        }
    }

    /**
     * Hands the track to the shared background thread, so the caller never waits on its release.
     */
    public static void releaseTrackAsync(AudioTrack track) {
        sharedExecutor.execute(new DispatchRunnable(13, track));
    }

    /**
     * Starts a fresh guidance session. It ends any prompt in progress and bumps generation. It
     * rebuilds the GuidanceController for the current guide, so spoken-step bookkeeping starts
     * over. Then it stops the engine, player and track, deletes the WAV and gives back focus.
     */
    public final void resetState() {
        suppressCue = false;
        suppressUntil = 0;
        if (speaking) {
            // Reported before currentText and currentCue are cleared, so the event still names the
            // prompt being cut off.
            notifyEvent("interrupted", currentText, "导航路线或会话重置");
        }
        GuidanceTextParser parser = cueMatcher;
        parser.cache.clear();
        parser.enabled = false;
        lastSpeakRealtime = 0;
        speaking = false;
        currentCue = null;
        started = false;
        suppressedText = null;
        mutedUntil = 0;
        afterSpeechTask = null;
        gpsFix = null;
        progress = null;
        // A new controller drops all completed and ignored step ids from the old session; null
        // when no guide is set.
        cueState = guide == null ? null : new GuidanceController(guide);
        if (cueState != null) {
            cueState.reporter = new DispatchAdapter(7, this);
        }
        rerouteFlag = false;
        generation++;
        pendingText = null;
        utteranceId = null;
        cancelTtsTimeout();
        if (tts != null) {
            tts.stop();
        }
        releasePlayer();
        deleteWavFile();
        abandonFocus();
    }

    /**
     * Handles the end of the synthesis whose id matches utteranceId; speakText also calls it
     * directly when synthesizeToFile returns ERROR. On the first failure for a request, it reloads
     * the engines and keeps the text pending. After one retry, or with no text, it shuts the
     * engine down and plays the text as clips.
     */
    public final void onUtteranceDone(String id) {
        final String text;
        if (destroyed
                || !enabled
                || id == null
                || !id.equals(utteranceId)) {
            return;
        }

        abandonFocus();
        if (retryCount >= 1 || currentText == null) {
            text = currentText;
            // Cleared before shutdownTts, because shutdownTts would otherwise speak pendingText as
            // well and the text would be played twice.
            pendingText = null;
            shutdownTts();
            if (text != null) {
                speakNow(text);
            }
        } else {
            retryCount++;
            pendingText = currentText;
            loadTtsPackages();
        }
    }

    /**
     * Replaces whatever is playing with new text. It reports the interruption and tears down the
     * engine, player, track and focus. It then resets the per-request fields (requestId, cue,
     * started, retryCount, skipNextSpeech) and bumps generation before speakText runs, so no state
     * from the old prompt leaks into the new one.
     */
    public final void requestSpeech(String text) {
        String normalized = SpokenText.normalize(text);
        if (speaking) {
            notifyEvent("interrupted", currentText, "被新的导航提示替换");
        }
        utteranceId = null;
        if (tts != null) {
            tts.stop();
        }
        releasePlayer();
        releaseTrack();
        abandonFocus();
        currentText = normalized;
        requestTime = SystemClock.elapsedRealtime();
        requestId += 1L;
        afterSpeechTask = null;
        GuidanceController controller = cueState;
        if (controller != null) {
            controller.lastPrompt = null;
        }
        currentCue = null;
        started = false;
        // speaking is set only while voice is enabled and not destroyed; when disabled, the event
        // below is still logged with the "语音已关闭" message.
        speaking = enabled && !destroyed;
        notifyEvent("requested", normalized, enabled ? "请求播放" : "语音已关闭");
        generation++;
        retryCount = 0;
        skipNextSpeech = false;
        speakText(normalized);
    }

    /**
     * Picks one of three paths. Clips are played at once when ttsUseFallback is set. The text is
     * parked in pendingText when the engine is not ready. Otherwise the text is synthesized into a
     * new cache WAV and a 3.5 s timeout is armed. A disabled or destroyed guide clears speaking
     * and rerouteFlag instead.
     */
    public final void speakText(String text) {
        if (!enabled || destroyed) {
            rerouteFlag = false;
            speaking = false;
            return;
        }

        if (ttsUseFallback) {
            speakNow(text);
            return;
        }

        if (!ttsReady || tts == null) {
            pendingText = text;
            return;
        }

        releasePlayer();
        deleteWavFile();
        currentText = text;
        // A nanoTime-based id is unique per synthesis, so callbacks for an earlier file fail the
        // id check in onUtteranceDone.
        utteranceId = "zalleno-nav-" + System.nanoTime();
        wavFile = new File(context.getCacheDir(), utteranceId + ".wav");

        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
        params.putInt(
                TextToSpeech.Engine.KEY_PARAM_STREAM,
                AudioManager.STREAM_MUSIC
        );

        String spoken;
        if (!locale.equals("zh")) {
            // Other languages speak the phrases behind the clip keys, separated by spaces.
            List<String> files = resolveSoundFiles(text);
            String voiceLocale = locale;
            ArrayList<String> phrases = new ArrayList<>();
            // Each clip key is looked up in DurationTable.textTable, so the spoken phrase follows
            // the same clip choice as speakNow would play.
            for (String file : (List<String>) RouteUtils.buildVoiceClipList(files, voiceLocale)) {
                phrases.add((String) DurationTable.textTable.get(file));
            }
            StringBuilder builder = new StringBuilder();
            Iterator<String> iterator = phrases.iterator();
            while (iterator.hasNext()) {
                builder.append(iterator.next());
                if (iterator.hasNext()) {
                    builder.append(' ');
                }
            }
            spoken = builder.toString();
        } else {
            spoken = text;
        }

        // An ERROR result goes straight into the retry path. SUCCESS arms the timeout, which is
        // kept in ttsTimeoutTask so cancelTtsTimeout can remove it. Any other return value arms
        // nothing.
        int result = tts.synthesizeToFile(spoken, params, wavFile, utteranceId);
        if (result == TextToSpeech.ERROR) {
            onUtteranceDone(utteranceId);
        } else if (result == TextToSpeech.SUCCESS) {
            String id = utteranceId;
            cancelTtsTimeout();
            ttsTimeoutTask = new DispatchTask(this, 8, id);
            handler.postDelayed(ttsTimeoutTask, 3500);
        }
    }

    /**
     * Diagnostics carry the step of the cue now playing, or none when no cue is set.
     */
    public final void notifyEvent(String phase, String text, String message) {
        VoicePrompt pending = currentCue;
        sendDiagnostic(phase, text, message, pending == null ? null : pending.step);
    }

    /**
     * Checks the cue, takes focus, then checks the cue again before start. When focus is refused,
     * requestAudioFocus has already recorded a failed prompt, so only the player and WAV are
     * dropped here. A start exception is handled as a failed playback.
     */
    public final void startPlayback(MediaPlayer player) {
        if (!validateCurrentCue()) {
            return;
        }
        if (!requestAudioFocus()) {
            releasePlayer();
            deleteWavFile();
            return;
        }
        if (!validateCurrentCue()) {
            // A false result with no cue means the cue was dropped as stale, so the focus just
            // obtained is given back; when the cue was rebuilt, requestSpeech has already handled
            // focus.
            if (currentCue == null) abandonFocus();
            return;
        }

        try {
            player.start();
            markSpeechStarted();
            handler.postDelayed(
                    new PlaybackCallbackTask(this, player, 0),
                    300
            );
            Log.i("ZallenoVoice", "Playback started, durationMs=" + player.getDuration());
            // Timeout is the clip length plus 2.5 s, clamped to 3..120 s. For example, a 4200 ms
            // clip gives 6700 ms, and an unknown duration of -1 gives 2499, raised to 3000.
            int timeout = Math.max(
                    3000,
                    Math.min(
                            120000,
                            player.getDuration() + 2500
                    )
            );
            cancelPlayerTimeout();
            playerTimeoutTask = new PlaybackCallbackTask(this, player, 1);
            handler.postDelayed(playerTimeoutTask, timeout);
        } catch (RuntimeException error) {
            Log.w("ZallenoVoice", "Playback start failed", error);
            finishPlayback(player, false);
        }
    }

    /**
     * Clears mediaPlayer before stopping it, so finishPlayback and onPlaybackInterrupted, which
     * ignore any player that is not the current one, drop late callbacks from this player; stop
     * and release errors from a player in the wrong state are ignored.
     */
    public final void releasePlayer() {
        releaseTrack();
        cancelPlayerTimeout();
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (RuntimeException ignored) {
        }
        try {
            player.release();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Cancels any pending flush task, then pauses and flushes the track on the caller's thread and
     * releases it in the background; the field is cleared first so the track is released only
     * once.
     */
    public final void releaseTrack() {
        if (flushTask != null) {
            handler.removeCallbacks(flushTask);
            flushTask = null;
        }
        AudioTrack track = audioTrack;
        audioTrack = null;
        if (track == null) {
            return;
        }
        try {
            track.pause();
            track.flush();
        } catch (RuntimeException ignored) {
        }
        releaseTrackAsync(track);
    }

    /**
     * Cancels the previous Future without interrupting it and removes it from the queue if it has
     * not started; the Future from submit is the queued Runnable, so remove can find it. The
     * single thread may exit after 10 s idle.
     */
    public final void submitTask(Runnable task) {
        if (destroyed) {
            return;
        }
        if (pendingTask != null) {
            pendingTask.cancel(false);
            if (pendingTask instanceof Runnable) {
                cueExecutor.remove((Runnable) pendingTask);
            }
        }
        cueExecutor.allowCoreThreadTimeOut(true);
        pendingTask = cueExecutor.submit(task);
    }

    public final void runOnWorker(Runnable task) {
        singleExecutor.execute(task);
    }

    /**
     * Tries the next installed engine package and returns false when destroyed or when every
     * listed package has been tried.
     */
    public final boolean playNextInQueue() {
        if (destroyed || queueIndex >= ttsPackages.size()) {
            return false;
        }
        createTtsEngine(ttsPackages.get(queueIndex++));
        return true;
    }

    /**
     * Returns true when playback may go ahead with the current text. It returns true when there is
     * no cue, fix or progress, no step, or no distance in the text. A stale cue is dropped and
     * returns false. When the spoken distance no longer matches where the vehicle will be once the
     * audio has played, the text is recomputed, requested again and false is returned.
     */
    public final boolean validateCurrentCue() {
        if (currentCue == null || gpsFix == null || progress == null) {
            return true;
        }
        if (!isCueStillValid()) {
            releasePlayer();
            releaseTrack();
            deleteWavFile();
            speaking = false;
            currentCue = null;
            GuidanceController controller = cueState;
            if (controller != null) {
                controller.lastPrompt = null;
            }
            return false;
        }
        if (currentCue.step == null) {
            return true;
        }

        // Seconds elapsed since fixTime was recorded; added to the fix's own age gives how old the
        // position is now.
        double elapsed = (SystemClock.elapsedRealtime() - fixTime) / 1000.0;
        NavigationState local = guide;
        RouteStep target = currentCue.step;
        String text = currentText;
        double currentDistance = local.progressDistance(progress);
        GeoPoint point = gpsFix;
        // Only the part before "，随后" is matched. For example, "沿当前道路继续行驶1.5公里，随后左转" yields 1.5 km,
        // taken as 1500 m.
        Matcher countdown = Pattern.compile("^沿当前道路继续行驶(\\d+(?:\\.\\d)?)(公里|米)$").matcher(text.split("，随后", 2)[0]);
        if (countdown.matches()) {
            boolean kilometers = countdown.group(2).equals("公里");
            double spoken = Double.parseDouble(countdown.group(1)) * (kilometers ? 1000 : 1);
            double remaining = local.remainingDistance(currentDistance);
            double progressElapsed = Math.max(0.0, elapsed) + Math.max(0.0, point.fixAgeSeconds);
            // Distance left at the end of the prompt is the remaining distance minus (speech
            // duration + position age) × speed. For example, 560 m remaining, 2.5 s of speech, 1.5
            // s of age and speed 10 gives 520; a "500米" prompt is off by 20, more than 10, so it
            // is rebuilt.
            double estimatedRemaining = Math.max(0.0, remaining
                    - (RouteUtils.estimateDistanceDuration(text, point.voice) + progressElapsed) * point.speed);
            if (Math.abs(spoken - estimatedRemaining) <= (kilometers ? 100 : 10)) {
                return true;
            }
        } else {
            Matcher ahead = Pattern.compile("前方(\\d+)米").matcher(text);
            if (!ahead.find()) {
                return true;
            }
            // Leg steps are measured against the next leg step from current progress; other steps
            // against their own position. When no leg step remains, the text is rebuilt.
            RouteStep nextTurn = target.type == TurnType.LEG
                    ? local.nextLegStep(currentDistance)
                    : target;
            if (nextTurn != null) {
                double progressElapsed = Math.max(0.0, elapsed) + Math.max(0.0, point.fixAgeSeconds);
                double estimatedDistance = Math.max(
                        0.0,
                        nextTurn.position - currentDistance
                                - (RouteUtils.estimateDistanceDuration(text, point.voice)
                                + progressElapsed) * point.speed
                );
                if (Math.abs(Integer.parseInt(ahead.group(1)) - estimatedDistance) <= 10.0) {
                    return true;
                }
            }
        }

        // The spoken distance no longer fits the current fix: rebuild the cue text and speak that instead.
        RouteStep step = currentCue.step;
        GeoPoint fix = gpsFix;
        double speed = fix.speed;
        double heading = fix.bearing;
        double age = Math.max(0.0, elapsed) + fix.fixAgeSeconds;
        double accuracy = fix.accuracy;
        long time = fix.timeMillis;
        boolean hasFix = fix.hasFix;
        boolean reliable = fix.reliable;
        boolean validSpeed = !Double.isInfinite(speed) && !Double.isNaN(speed) && speed >= 0.0;
        String voiceLocale = RouteUtils.resolveVoiceLocale("zh");
        // Copies the fix with its age advanced to now and speedFactor clamped to 0.2..3, so
        // composeCueText computes the distance for this moment.
        GeoPoint refreshed = new GeoPoint(
                speed,
                heading,
                age,
                accuracy,
                time,
                hasFix,
                reliable,
                Math.max(0.2, Math.min(3.0, speedFactor)),
                validSpeed,
                voiceLocale
        ).withOnRoad(gpsFix.onRoad).withVoice(locale);
        NavigationState state = guide;
        String refreshedText = state.composeCueText(step, state.progressDistance(progress), refreshed, SpeechReason.UNKNOWN);
        notifyEvent("refreshed", currentText, "播放前距离已变化，按当前定位时间重新计算提示");
        releasePlayer();
        releaseTrack();
        deleteWavFile();
        requestSpeech(refreshedText);
        // requestSpeech has just cleared currentCue and cueState.lastPrompt, so the cue is rebuilt
        // with the refreshed text after that call. It must not move before the call.
        VoicePrompt cue = currentCue = new VoicePrompt(step, refreshedText, false);
        cueState.lastPrompt = cue;
        // False tells startPlayback not to play the old audio; the refreshed request is already
        // under way.
        return false;
    }

    /**
     * Always clears the pending flag and retry wait, even when no focus is held. Only held focus
     * is released: on API 26 and later through the saved request, earlier through the listener.
     */
    public final void abandonFocus() {
        focusRequestPending = false;
        focusRetryTime = 0;
        if (audioManager == null || !hasAudioFocus) {
            return;
        }
        hasAudioFocus = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) {
                AudioFocusHelper.abandonFocusRequest(audioManager, focusRequest);
            }
        } else {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    /**
     * Does nothing for the same guide when a controller exists. Otherwise it resets the session
     * only if a cue is playing. It then installs the guide, its route and a new controller, and
     * clears distanceBase and the suppressed status text.
     */
    public final void setGuide(NavigationState newGuide) {
        if (guide == newGuide && cueState != null) {
            return;
        }
        pendingGuide = null;
        if (currentCue != null) {
            resetState();
        }
        route = newGuide == null ? null : newGuide.route;
        guide = newGuide;
        cueState = newGuide == null ? null : new GuidanceController(newGuide);
        if (cueState != null) {
            cueState.reporter = new DispatchAdapter(7, this);
        }
        distanceBase = 0;
        suppressedText = null;
    }

    /**
     * Speaks status prompts. The weak-signal text is always recorded in deviationState, but it is
     * spoken only when idle, not muted, free to request focus, with no pending mark and a loss
     * lasting at least 10 s. It also needs no warning in the last 180 s, and lastFixMillis records
     * the warning time. Other texts are dropped while muted or disabled, when just spoken
     * successfully, or while another prompt plays. The U-turn text may cut in unless it is the
     * text already playing. The direction-check text is never spoken from here.
     */
    public final void onStatus(String text) {
        if ("定位信号不稳定，请留意道路".equals(text)) {
            long now = SystemClock.elapsedRealtime();
            deviationState.onSignal(true, now);
            if (enabled
                    && !destroyed
                    && !speaking
                    && !focusRequestPending
                    && now >= focusRetryTime
                    && now >= mutedUntil
                    && deviationState.pendingSinceMillis < 0
                    && deviationState.lossStartMillis >= 0
                    && now - deviationState.lossStartMillis >= 10000
                    && (deviationState.lastFixMillis < 0
                    || now - deviationState.lastFixMillis >= 180000)) {
                deviationState.lastFixMillis = now;
                rerouteFlag = true;
                requestSpeech("定位信号不稳定，请留意道路");
            }
            return;
        }
        if ("正在确认行驶方向，请留意路线".equals(text)
                || !enabled
                || destroyed
                || SystemClock.elapsedRealtime() < mutedUntil
                || text.equals(suppressedText)
                || speaking && text.equals(currentText)
                || speaking
                && !text.equals("请在允许掉头的位置掉头")) {
            return;
        }

        rerouteFlag = true;
        requestSpeech(text);
    }

    public final void cancelInitTimeout() {
        if (initTimeoutTask != null) {
            handler.removeCallbacks(initTimeoutTask);
            initTimeoutTask = null;
        }
    }

    public final void cancelPlayerTimeout() {
        if (playerTimeoutTask != null) {
            handler.removeCallbacks(playerTimeoutTask);
            playerTimeoutTask = null;
        }
    }

    public final void cancelTtsTimeout() {
        if (ttsTimeoutTask != null) {
            handler.removeCallbacks(ttsTimeoutTask);
            ttsTimeoutTask = null;
        }
    }

    /**
     * Maps prompt text to clip keys. It tries RouteUtils.getAudioKeys first, then a
     * distance-countdown form, then the repeat cue, which overrides both, and finally a single key
     * chosen by keyword. For example, "前方80米，第3个路口，左转" gives distance_80, junction_3 and the
     * action clip when the action parses. A junction number outside 2..10 leaves the countdown
     * unmatched.
     */
    public final List<String> resolveSoundFiles(String text) {
        List<String> result = RouteUtils.getAudioKeys(text);
        if (result == null) {
            // "前方N米，[第M个路口，]动作" maps to a distance clip, an optional junction clip and the action clip.
            Matcher countdown = Pattern.compile("^前方(\\d+)米，(?:第(\\d+)个路口，)?(.+)$")
                    .matcher(text == null ? "" : text);
            if (countdown.matches()) {
                int distance = Integer.parseInt(countdown.group(1));
                // Only 10..150 m distances in steps of 10, plus 15 and 25, are accepted by this
                // branch.
                if (distance >= 10 && distance <= 150
                        && (distance % 10 == 0 || distance == 15 || distance == 25)) {
                    String action = countdown.group(3);
                    String clip = GuidanceTextParser.parseGuidance(action);
                    if (clip == null) {
                        clip = GuidanceTextParser.parseJunction(action);
                    }
                    if (clip != null) {
                        ArrayList<String> clips = new ArrayList<>();
                        clips.add("detail/distance_" + distance);
                        if (countdown.group(2) != null) {
                            int junction = Integer.parseInt(countdown.group(2));
                            if (junction >= 2 && junction <= 10) {
                                clips.add("detail/junction_" + junction);
                                clips.add(clip);
                                result = clips;
                            }
                        } else {
                            clips.add(clip);
                            result = clips;
                        }
                    }
                }
            }
        }

        RouteEngine engine = repeatCue;
        if (engine != null && text.equals((String) engine.state)) {
            result = new ArrayList<>((ArrayList) repeatCue.owner);
        } else if (result == null) {
            // Default key when the text is null or no keyword below matches, including the
            // now_/ahead_ case with no recognised turn word.
            String key = "follow_route";
            if (text != null) {
                String junction = GuidanceTextParser.parseGuidance(text);
                if (junction != null) {
                    key = junction;
                } else if (text.equals("沿当前道路继续行驶")) {
                    key = "guidance/20_corridor";
                } else if (text.equals("沿当前道路继续直行")) {
                    key = "junction/reminder";
                } else {
                    String guidance = GuidanceTextParser.parseJunction(text);
                    if (guidance != null) {
                        key = guidance;
                    } else if (text.startsWith("沿当前道路继续行驶")) {
                        int remaining = parseMeters(text);
                        if (remaining > 0 && remaining <= 5000) {
                            key = "guidance/drive_" + remaining;
                        } else {
                            key = "continue_straight";
                        }
                    } else if (text.contains("环岛")
                            || text.startsWith("前方") && !text.contains("到达")) {
                        // The distance bucket is 20 for "前方路口", for 20 m or less, or when no metre
                        // value parses (-1). Anything else uses 150. For example,
                        // "前方100米驶入环岛第2个出口" gives guidance/150_enter_2.
                        int nextRemaining = text.startsWith("前方路口") ? 20 : parseMeters(text);
                        int bucket = nextRemaining <= 20 ? 20 : 150;
                        String action = "straight";
                        Matcher enter = null;
                        if (text.contains("驶入环岛")) {
                            action = "enter";
                        } else if (text.contains("驶出环岛")) {
                            action = "exit";
                        } else if (text.contains("掉头")) {
                            action = "uturn";
                        } else if (text.contains("左转")) {
                            action = "left";
                        } else if (text.contains("右转")) {
                            action = "right";
                        }
                        if ("enter".equals(action)
                                && (enter = Pattern.compile("第(\\d+)个").matcher(text)).find()
                                && Integer.parseInt(enter.group(1)) <= 12) {
                            key = "guidance/" + bucket + "_enter_" + enter.group(1);
                        } else {
                            key = "guidance/" + bucket + "_" + action;
                        }
                    } else if (!text.equals("沿当前道路直行")) {
                        if (text.contains("导航起始位置")) {
                            key = "join_start";
                        } else if (text.equals("线路已修改")) {
                            key = "reroute_once";
                        } else if (text.contains("请步行到达")) {
                            key = "arrival_walk";
                        } else if (text.contains("导航结束")) {
                            key = "arrival_end";
                        } else if (text.contains("语音播报已开启")) {
                            key = "voice_on";
                        } else if (text.contains("路线规划完成")) {
                            key = "route_ready";
                        } else if (text.contains("到达") || text.contains("目的地附近")) {
                            key = "arrival";
                        } else {
                            String prefix = text.startsWith("现在") || text.contains("现在，")
                                    ? "now_"
                                    : "ahead_";
                            if (text.contains("掉头")) {
                                key = prefix.concat("uturn");
                            } else if (text.contains("右转")) {
                                key = prefix.concat("right");
                            } else if (text.contains("左转")) {
                                key = prefix.concat("left");
                            } else if (text.contains("直行") || text.contains("出发")) {
                                key = prefix.concat("straight");
                            }
                        }
                    } else {
                        key = "continue_straight";
                    }
                }
            }
            result = Collections.singletonList(key);
        }
        return result;
    }

    /**
     * Returns an empty set when there is no AudioManager, so device comparisons still work.
     */
    public final HashSet<Integer> currentOutputDeviceIds() {
        HashSet<Integer> result = new HashSet<>();
        if (audioManager == null) {
            return result;
        }
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : devices) {
            result.add(device.getId());
        }
        return result;
    }

    /**
     * Clears the field at once and deletes the file on the shared background thread.
     */
    public final void deleteWavFile() {
        File file = wavFile;
        wavFile = null;
        if (file != null) {
            sharedExecutor.execute(new FileDeleteTask(file, 0));
        }
    }

    /**
     * Returns true when there is no cue, fix or progress. The fix must be reliable unless the cue
     * is a leg step at position 0. The fix age must be no more than 5 s; for example, 4 s since
     * fixTime plus 1.2 s of fix age is 5.2 s and fails. Reminder cues are then judged by the
     * controller against a fix aged to now.
     */
    public final boolean isCueStillValid() {
        VoicePrompt pending = currentCue;
        if (pending == null || gpsFix == null || progress == null) {
            return true;
        }
        GeoPoint point = gpsFix;
        RouteStep cue = pending.step;
        if (!(cue != null && cue.type == TurnType.LEG && cue.position == 0.0 || point.reliable)) {
            return false;
        }
        if ((SystemClock.elapsedRealtime() - fixTime) / 1000.0 + point.fixAgeSeconds > 5.0) {
            return false;
        }
        VoicePrompt cueRef = currentCue;
        if (cueRef.reminder) {
            double age = Math.max(0.0, (SystemClock.elapsedRealtime() - fixTime) / 1000.0) + gpsFix.fixAgeSeconds;
            GeoPoint fix = gpsFix;
            String voiceLocale = RouteUtils.resolveVoiceLocale("zh");
            double factor = Math.max(0.2, Math.min(3.0, speedFactor));
            String resolved = RouteUtils.resolveVoiceLocale(voiceLocale);
            GeoPoint refreshed = new GeoPoint(
                    fix.speed,
                    fix.bearing,
                    age,
                    fix.accuracy,
                    fix.timeMillis,
                    fix.hasFix,
                    fix.reliable,
                    factor,
                    fix.hasSpeed,
                    resolved
            ).withVoice(locale);
            return cueState != null && cueState.canContinueOnRoad(
                    progress,
                    SystemClock.elapsedRealtime(),
                    refreshed
            );
        }
        // In this branch the cue stays valid only while route progress has not passed the step's
        // expireDistance.
        return cueRef.step == null || guide.progressDistance(progress) <= currentCue.step.expireDistance;
    }

    /**
     * Builds an ordered metrics map and hands it to the listener. A fix counts as reliable in the
     * metrics only when it is flagged reliable and no more than 5 s old, the same limit as
     * isCueStillValid. Listener exceptions are logged and not passed on.
     */
    public final void sendDiagnostic(String phase, String text, String message, RouteStep cue) {
        DiagnosticListener listener = diagnosticListener;
        if (listener == null) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        NavigationState guideRef = guide;
        ZallenoNavigationProgress snapshot = progress;
        GeoPoint point = gpsFix;
        double realAge = Math.max(0, (now - fixTime) / 1000.0);
        double requestAgeMillis = Math.max(0, now - requestTime);
        // -1 until a prompt has started, so sincePreviousStartSeconds is left out before the first
        // start.
        double previousAge = speechStartTime == 0 ? -1 : (now - speechStartTime) / 1000.0;
        long requestIdRef = requestId;

        LinkedHashMap<String, Object> metrics = new LinkedHashMap<>();
        RouteUtils.putIfFinite(metrics, "requestId", requestIdRef);
        RouteUtils.putIfFinite(metrics, "waitMillis", Math.max(0, requestAgeMillis));
        if (previousAge >= 0) {
            RouteUtils.putIfFinite(metrics, "sincePreviousStartSeconds", previousAge);
        }

        if (point != null) {
            RouteUtils.putIfFinite(metrics, "fixAgeSeconds", Math.max(0, realAge) + point.fixAgeSeconds);
            RouteUtils.putIfFinite(metrics, "speed", point.speed);
            RouteUtils.putIfFinite(metrics, "accuracy", point.accuracy);
            RouteUtils.putIfFinite(metrics, "reliable", point.reliable
                    && Math.max(0, realAge) + point.fixAgeSeconds <= 5.0 ? 1.0 : 0.0);
        }

        if (snapshot != null) {
            RouteUtils.putIfFinite(metrics, "latitude", snapshot.getLocation().getLatitude());
            RouteUtils.putIfFinite(metrics, "longitude", snapshot.getLocation().getLongitude());
        }
        if (cue != null) {
            RouteUtils.putIfFinite(metrics, "cueKind", cue.type.ordinal());
        }

        // Cruise steps have no target; a leg step is replaced by the next leg step from current
        // progress, but only when the text says "前方".
        RouteStep alignmentCue = cue;
        if (cue != null && cue.type == TurnType.CRUISE) {
            alignmentCue = null;
        }
        if (alignmentCue != null && alignmentCue.type == TurnType.LEG) {
            alignmentCue = guideRef != null && snapshot != null && text != null
                    && text.contains("前方")
                    ? guideRef.nextLegStep(guideRef.progressDistance(snapshot))
                    : null;
        }

        if (guideRef != null && alignmentCue != null) {
            double targetMeters = alignmentCue.position;
            RouteUtils.putIfFinite(metrics, "targetMeters", targetMeters);
            if (snapshot != null) {
                double currentRouteMeters = guideRef.progressDistance(snapshot);
                double distanceMeters = targetMeters - currentRouteMeters;
                RouteUtils.putIfFinite(metrics, "travelMeters", currentRouteMeters);
                RouteUtils.putIfFinite(metrics, "distanceToCueMeters", distanceMeters);
                if (point != null) {
                    double age = Math.max(0, realAge) + point.fixAgeSeconds;
                    // Distance expected to remain now. For example, a target at 800 m with
                    // progress at 650 m leaves 150 m; with 2 s age at speed 10 that becomes 130 m,
                    // and 13 s to the cue.
                    double estimatedMeters = distanceMeters - age * point.speed;
                    RouteUtils.putIfFinite(metrics, "estimatedDistanceToCueMeters", estimatedMeters);
                    // Seconds to the cue are left out at speeds below 1.2, where dividing by the
                    // speed would give very large values.
                    if (point.speed >= 1.2) {
                        RouteUtils.putIfFinite(
                                metrics,
                                "secondsToCue",
                                estimatedMeters / point.speed
                        );
                    }
                }
            }
        }

        Matcher spoken = Pattern.compile("前方(\\d+)米")
                .matcher(text == null ? "" : text);
        if (spoken.find()) {
            RouteUtils.putIfFinite(
                    metrics,
                    "spokenDistanceMeters",
                    Double.parseDouble(spoken.group(1))
            );
        }

        Map<String, Object> map = Collections.unmodifiableMap(metrics);
        try {
            diagnosticListener.onEventReported(
                    phase,
                    text,
                    cue == null ? -1 : cue.id,
                    message,
                    gpsFix,
                    progress == null ? null : Double.valueOf(progress.getRemainingMeters()),
                    map
            );
        } catch (RuntimeException error) {
            Log.w("ZallenoVoice", "Diagnostic listener failed", error);
        }
    }

    /**
     * Stops and shuts down the engine and bumps ttsGeneration, which no longer matches the value
     * held by the old engine's listener and timeout. It switches to clip playback and plays any
     * pending text as clips.
     */
    public final void shutdownTts() {
        cancelInitTimeout();
        ttsGeneration++;
        cancelTtsTimeout();
        ttsReady = false;
        ttsUseFallback = true;
        TextToSpeech old = tts;
        tts = null;
        if (old != null) {
            old.stop();
            old.shutdown();
        }
        if (enabled && pendingText != null) {
            String text = pendingText;
            pendingText = null;
            speakNow(text);
        }
    }

    /**
     * Handles an interruption of the current player. A repeat cue that has already started counts
     * as failed. Otherwise the player, WAV and focus are torn down, the cue and reroute flag are
     * kept, and the same text is replayed as clips after the engine is shut down.
     */
    public final void onPlaybackInterrupted(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }
        if (isRepeatCue() && started) {
            finishPlayback(player, false);
            return;
        }

        boolean reroute = rerouteFlag;
        String text = currentText;
        VoicePrompt cue = currentCue;
        releasePlayer();
        deleteWavFile();
        abandonFocus();
        currentCue = cue;
        speaking = true;
        rerouteFlag = reroute;
        // Cleared so shutdownTts does not also speak a pending text alongside the replay below.
        pendingText = null;
        shutdownTts();
        if (text != null) {
            speakNow(text);
        }
    }

    /**
     * Ignores any player that is not the current one, such as late callbacks after releasePlayer.
     * Otherwise it releases the player, deletes the WAV, gives back focus and reports the result
     * to onSpeechFinished.
     */
    public final void finishPlayback(MediaPlayer player, boolean success) {
        if (player != mediaPlayer) {
            return;
        }

        cancelPlayerTimeout();
        Log.i("ZallenoVoice", "Playback finished");
        rerouteFlag = false;
        if (player == mediaPlayer) {
            mediaPlayer = null;
        }
        try {
            player.release();
        } catch (RuntimeException ignored) {
        }
        deleteWavFile();
        abandonFocus();
        onSpeechFinished(success);
    }

    /**
     * Records the outcome of a prompt, then runs afterSpeechTask last, once all state is cleared.
     * On failure, status prompts are muted 3 s, the controller's guideStartTime moves 3 s ahead,
     * and its window start moves at least 15 s ahead. On success, the step and the steps it
     * covered are marked spoken, and the controller's last prompt time, distance and score are
     * reset.
     */
    public final void onSpeechFinished(boolean success) {
        if (suppressCue) {
            suppressUntil = SystemClock.elapsedRealtime() + (success ? 1500 : 3000);
        }
        notifyEvent(success ? "finished" : "failed", currentText, success ? "播放完成回调" : "播放失败或超时");
        if (!success) {
            mutedUntil = SystemClock.elapsedRealtime() + TEMPORARY_STATUS_MUTE_MILLIS;
        }
        if (success
                && ("请在允许掉头的位置掉头".equals(currentText)
                || "正在确认行驶方向，请留意路线".equals(currentText)
                || "定位信号不稳定，请留意道路".equals(currentText))) {
            // Only these three status texts become suppressedText, so onStatus will not speak them
            // again until cleared.
            suppressedText = currentText;
        }
        speaking = false;
        currentCue = null;
        GuidanceController controller = cueState;
        if (controller != null) {
            long now = SystemClock.elapsedRealtime();
            if (success) {
                VoicePrompt active = controller.lastPrompt;
                if (active != null && active.step != null) {
                    // Mark the finished cue, and the cues it already covered, as spoken.
                    HashSet spokenIds = controller.completedIds;
                    spokenIds.add(active.step.id);
                    RouteStep finished = controller.lastPrompt.step;
                    TurnType finishedType = finished.type;
                    NavigationState state = controller.route;
                    // An advance or critical prompt, unless it is a combined cue, also covers leg
                    // steps already triggered whose position lies before it.
                    if ((finishedType == TurnType.ADVANCE || finishedType == TurnType.CRITICAL)
                            && !state.isCombinedCue(finished)) {
                        for (RouteStep step : (List<RouteStep>) state.steps) {
                            if (step.type == TurnType.LEG && step.trigger <= controller.routeDistance) {
                                double target = controller.lastPrompt.step.position;
                                if (step.position < target) {
                                    spokenIds.add(step.id);
                                }
                            }
                        }
                    }
                    VoicePrompt current = controller.lastPrompt;
                    // A "，随后" prompt already announced the chained step: its group is ignored.
                    // After a roundabout exit, the chained step is also marked spoken when it lies
                    // within 30 m; for example, an exit at 1200 m and a step at 1225 m.
                    if (current.step.type != TurnType.LEG && current.text.contains("，随后")) {
                        RouteStep following = state.findChainedStep(controller.lastPrompt.step);
                        if (following != null) {
                            controller.ignoredJunctions.add(following.groupId);
                            RouteStep main = controller.lastPrompt.step;
                            if (main.type == TurnType.CRITICAL && main.text.startsWith("驶出环岛")) {
                                double target = controller.lastPrompt.step.position;
                                if (following.position - target <= 30.0) {
                                    spokenIds.add(following.id);
                                }
                            }
                        }
                    }
                    TurnType mainType = controller.lastPrompt.step.type;
                    // A critical or straight prompt also covers the advance and straight-advance
                    // steps of its own group.
                    if (mainType == TurnType.CRITICAL || mainType == TurnType.STRAIGHT) {
                        for (RouteStep step : (List<RouteStep>) state.steps) {
                            if (step.groupId == controller.lastPrompt.step.groupId) {
                                TurnType type = step.type;
                                if (type == TurnType.ADVANCE || type == TurnType.STRAIGHT_ADVANCE) {
                                    spokenIds.add(step.id);
                                }
                            }
                        }
                    }
                }
                VoicePrompt last = controller.lastPrompt;
                if (last != null && last.text.equals("请先到导航起始位置")) {
                    controller.started = true;
                }
                controller.lastPromptTime = now;
                controller.lastPromptDistance = controller.routeDistance;
                ModeTransitionState history = controller.speedTracker;
                history.firstSeenMillis = now;
                history.averageScore = history.latestScore;
            } else {
                controller.guideStartTime = 3000L + now;
                ModeTransitionState history = controller.speedTracker;
                history.windowStartMillis = Math.max(history.windowStartMillis, now + 15000L);
            }
            controller.lastPrompt = null;
        }
        Runnable task = afterSpeechTask;
        afterSpeechTask = null;
        if (task != null) {
            task.run();
        }
    }

    /**
     * Runs once per request. It blends the seconds from request to start into speedFactor: new =
     * clamp(old × 0.3 + delay × 0.7, 0.35, 3). For example, 1.2 with a 2 s delay gives 1.76; a 5 s
     * delay reaches the cap of 3, and an instant start gives 0.36.
     */
    public final void markSpeechStarted() {
        if (started) {
            return;
        }
        started = true;
        if (isRepeatCue()) {
            suppressCue = false;
        }
        long now = SystemClock.elapsedRealtime();
        double ratio = (now - requestTime) / 1000.0 * REFERENCE_SPEED_FACTOR;
        speedFactor = Math.max(
                MIN_SPEED_FACTOR,
                Math.min(MAX_SPEED_FACTOR, speedFactor * 0.3 + ratio)
        );
        notifyEvent("started", currentText, "播放设备已开始（不是用户听到的确认）");
        speechStartTime = now;
        Log.i("ZallenoVoice", "Speech started: " + currentText);
    }

    /**
     * Lists installed TTS services once, removing duplicates and keeping their order. Each call
     * restarts the queue at its first entry, leaves clip fallback, and first creates the default
     * engine.
     */
    public final void loadTtsPackages() {
        if (ttsPackages.isEmpty()) {
            LinkedHashSet<String> packages = new LinkedHashSet<>();
            Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
            for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
                ServiceInfo service = info.serviceInfo;
                if (service != null && service.packageName != null) {
                    packages.add(service.packageName);
                }
            }
            ttsPackages.addAll(packages);
        }

        queueIndex = 0;
        ttsUseFallback = false;
        createTtsEngine(null);
    }

    /**
     * Arms a 2.5 s init timeout and replaces any engine with a new one. The timeout and the new
     * engine's init listener both carry the same fresh ttsGeneration. A null package means the
     * system default engine.
     */
    public final void createTtsEngine(String packageName) {
        if (destroyed) {
            return;
        }

        ttsReady = false;
        final int thisGeneration = ++ttsGeneration;
        cancelInitTimeout();
        handler.postDelayed(
                initTimeoutTask = new FocusChangeTask(this, thisGeneration, 0),
                2500
        );

        TextToSpeech old = tts;
        tts = null;
        if (old != null) {
            old.stop();
            old.shutdown();
        }

        TextToSpeech.OnInitListener listener = new TtsInitListener(this, thisGeneration);
        tts = packageName == null
                ? new TextToSpeech(context, listener)
                : new TextToSpeech(context, listener, packageName);
    }

    /**
     * When nothing is speaking, it only gives up focus unless keepFocus is set. Otherwise it stops
     * every stage, clears the prompt state, runs afterSpeechTask, and finally passes the reason
     * text to the callback.
     */
    public final void interruptSpeech(String text, boolean keepFocus) {
        if (!speaking) {
            if (!keepFocus) {
                abandonFocus();
            }
            return;
        }
        notifyEvent("interrupted", currentText, text);
        generation++;
        pendingText = null;
        utteranceId = null;
        cancelTtsTimeout();
        if (pendingTask != null) {
            pendingTask.cancel(false);
        }
        if (tts != null) {
            tts.stop();
        }
        releasePlayer();
        deleteWavFile();
        rerouteFlag = false;
        speaking = false;
        started = false;
        currentCue = null;
        if (!keepFocus) {
            abandonFocus();
        }
        if (cueState != null) {
            cueState.lastPrompt = null;
        }
        Runnable task = afterSpeechTask;
        afterSpeechTask = null;
        if (task != null) {
            task.run();
        }
        callback.notifyStatus(text);
    }

    /**
     * True when the repeat cue's state string equals the text now being spoken.
     */
    public final boolean isRepeatCue() {
        RouteEngine pending = repeatCue;
        return pending != null && ((String) pending.state).equals(currentText);
    }

    /**
     * Plays text as clips. It bumps generation and captures the value. It drops any player or WAV
     * and resolves clip keys for the current locale. Then it queues a VoiceTask, which replaces
     * any earlier queued one. When skipNextSpeech is set, or the clip list cannot be built for the
     * locale, the prompt is reported as failed instead.
     */
    public final void speakNow(final String text) {
        if (!enabled || destroyed) {
            return;
        }

        if (skipNextSpeech) {
            rerouteFlag = false;
            pendingText = null;
            onSpeechFinished(false);
            abandonFocus();
            return;
        }

        currentText = text;
        final int thisGeneration = ++generation;
        cancelTtsTimeout();
        utteranceId = null;
        releasePlayer();
        deleteWavFile();

        final List<String> files;
        final String resolvedLocale = locale;
        try {
            files = RouteUtils.buildVoiceClipList(
                    resolveSoundFiles(text),
                    resolvedLocale
            );
        } catch (IllegalArgumentException error) {
            rerouteFlag = false;
            onSpeechFinished(false);
            callback.notifyStatus("当前语言的导航录音缺失，请更新应用");
            return;
        }

        submitTask(new VoiceTask(this, files, thisGeneration, text));
    }

    public final void preparePlayer() {
        final MediaPlayer player = new MediaPlayer();
        // Stored before any setup call, so the identity check in finishPlayback matches if setup
        // throws.
        mediaPlayer = player;
        try {
            player.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
            );
            player.setDataSource(wavFile.getAbsolutePath());
            player.setVolume(1.0f, 1.0f);
            player.setOnPreparedListener(new PreparedListener(this, 0));
            player.setOnCompletionListener(new CompletionListener(this, 0));
            player.setOnErrorListener(new ErrorListener(this, 0));
            cancelPlayerTimeout();
            playerTimeoutTask = new PlaybackCallbackTask(this, player, 1);
            // This 5 s timeout covers preparation; startPlayback replaces it with one based on the
            // clip length.
            handler.postDelayed(playerTimeoutTask, 5000);
            player.prepareAsync();
        } catch (IOException | RuntimeException error) {
            finishPlayback(player, false);
        }
    }

    /**
     * Returns true without an AudioManager or when focus is already held. Otherwise it asks for
     * focus if no request is pending and the retry wait is over. Any result other than granted
     * starts a 5 s retry wait. Every case that returns false also records the prompt as failed
     * through onSpeechFinished.
     */
    public final boolean requestAudioFocus() {
        if (audioManager == null) {
            return true;
        }
        if (hasAudioFocus && !focusRequestPending) {
            return true;
        }
        if (!focusRequestPending
                && SystemClock.elapsedRealtime() >= focusRetryTime) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest == null) {
                    focusRequest = AudioFocusHelper.newFocusRequestBuilder()
                            .setAudioAttributes(audioAttributes)
                            .setOnAudioFocusChangeListener(focusListener, handler)
                            .build();
                }
                focusResult = audioManager.requestAudioFocus(focusRequest);
            } else {
                // Before API 26, the request is a transient gain that lets other audio duck on the
                // music stream.
                focusResult = audioManager.requestAudioFocus(
                        focusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                );
            }
            if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = true;
                focusRetryTime = 0;
                return true;
            }
            focusRetryTime = SystemClock.elapsedRealtime() + 5000;
        }

        rerouteFlag = false;
        pendingText = null;
        onSpeechFinished(false);
        return false;
    }
}
