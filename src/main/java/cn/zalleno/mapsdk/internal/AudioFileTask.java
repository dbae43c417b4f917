/*
 * Runs one of two steps in preparing a voice clip, chosen by which constructor built the task.
 * Mode 0 runs on the owner's handler after a WAV file is written. It claims the file from
 * owner.seenIds under owner.lock and drops it if the prompt is stale or the cue is no longer
 * valid. Otherwise it passes the file to a mode 1 task or to preparePlayer. Mode 1 reads and
 * parses the file, loads a static AudioTrack and posts a PlaybackStarter, or posts a PendingTask
 * on any failure.
 */
package cn.zalleno.mapsdk.internal;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.tasks.PendingTask;

public final class AudioFileTask implements Runnable {
    /**
     * Set only by the constructor: 0 selects the file-ready step, any other value the
     * decode-and-load step.
     */
    public final int mode;
    public final VoiceGuide owner;
    /**
     * Generation number captured when the prompt was started; compared with owner.generation at
     * each stage so work for a superseded prompt stops.
     */
    public final int index;
    public final File file;

    /**
     * Argument order is all that separates the two constructors: (owner, int, File) gives mode 1,
     * while (owner, File, int) gives mode 0.
     */
    public AudioFileTask(VoiceGuide owner, int generation, File file) {
        this.mode = 1;
        this.owner = owner;
        this.index = generation;
        this.file = file;
    }

    public AudioFileTask(VoiceGuide owner, File file, int index) {
        this.mode = 0;
        this.owner = owner;
        this.file = file;
        this.index = index;
    }

    private void onFileReady() {
        VoiceGuide owner = this.owner;
        File file = this.file;
        int index = this.index;
        Object lock = owner.lock;
        synchronized (lock) {
            // remove returns false if the file was never registered or was already claimed, so
            // each registered file goes through this step at most once.
            if (!owner.seenIds.remove(file)) {
                return;
            }
        }
        // A stale, disabled or destroyed owner gets no playback; the file is deleted on the shared
        // executor instead.
        if (owner.destroyed || !owner.enabled || index != owner.generation) {
            VoiceGuide.sharedExecutor.execute(new FileDeleteTask(file, 0));
            return;
        }
        // When the cue went stale during preparation, a skipped event is reported, the file is
        // deleted and the speaking, currentCue and lastPrompt state is cleared.
        if (!owner.isCueStillValid()) {
            owner.notifyEvent("skipped", owner.currentText, "准备期间定位过期或已越过路口");
            VoiceGuide.sharedExecutor.execute(new FileDeleteTask(file, 0));
            owner.speaking = false;
            owner.currentCue = null;
            GuidanceController cueState = owner.cueState;
            if (cueState != null) {
                cueState.lastPrompt = null;
                return;
            }
            return;
        }
        owner.wavFile = file;
        // pcmEnabled picks the AudioTrack path (a mode 1 task given the same file) over the
        // MediaPlayer path.
        if (owner.pcmEnabled) {
            owner.submitTask(new AudioFileTask(owner, owner.generation, owner.wavFile));
        } else {
            owner.preparePlayer();
        }
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                onFileReady();
                return;
            default:
                VoiceGuide owner = this.owner;
                int index = this.index;
                File file = this.file;
                AudioTrack track = null;
                try {
                    // Checked before reading, so an outdated prompt costs no file I/O.
                    if (owner.destroyed || !owner.enabled || index != owner.generation) {
                        return;
                    }
                    // The whole file is read into memory in 8 KiB chunks because the WAV parser
                    // needs the complete byte array.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try (InputStream in = new FileInputStream(file)) {
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            bos.write(buf, 0, len);
                        }
                    }
                    byte[] wavBytes = bos.toByteArray();
                    WavSampleCache parsed = WavSampleCache.parseWav(wavBytes);
                    // A parse result with peakAmplitude of 0 is rejected as silent audio.
                    if (parsed.peakAmplitude == 0) {
                        throw new IOException("Audio frames are silent");
                    }
                    // Checked again because reading and parsing take time, during which the
                    // generation can move on.
                    if (owner.destroyed || !owner.enabled || index != owner.generation) {
                        return;
                    }
                    Thread thread = Thread.currentThread();
                    thread.getName();
                    // Format comes from the parsed header: 16-bit PCM at frameRate, with mono only
                    // when channelCount is 1 and stereo for every other count.
                    AudioFormat format = new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(parsed.frameRate)
                            .setChannelMask(parsed.channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO)
                            .build();
                    // Static mode with a buffer exactly the PCM length, so the whole clip must go
                    // in through the single write below.
                    track = new AudioTrack(owner.audioAttributes, format, ((byte[]) parsed.interleavedPcm).length, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE);
                    // A static track reports STATE_NO_STATIC_DATA until its data is written, so
                    // that state is accepted alongside STATE_INITIALIZED.
                    if (track.getState() != AudioTrack.STATE_INITIALIZED && track.getState() != AudioTrack.STATE_NO_STATIC_DATA) {
                        throw new IOException("AudioTrack initialization failed");
                    }
                    byte[] samples = (byte[]) parsed.interleavedPcm;
                    // A partial write counts as failure, the same as an error code.
                    if (track.write(samples, 0, samples.length) != ((byte[]) parsed.interleavedPcm).length) {
                        throw new IOException("AudioTrack write failed");
                    }
                    // From here on the track is released or handed over inside the lock, not by the error path.
                    AudioTrack readyTrack = track;
                    track = null;
                    Object lock = owner.lock;
                    // Testing destroyed under owner.lock means the track is either released or
                    // recorded in pendingKeys and handed to a PlaybackStarter, never both.
                    synchronized (lock) {
                        if (owner.destroyed) {
                            VoiceGuide.releaseTrackAsync(readyTrack);
                        } else {
                            owner.pendingKeys.add(readyTrack);
                            owner.handler.post(new PlaybackStarter(owner, readyTrack, index, file, parsed));
                        }
                    }
                    return;
                } catch (Exception e) {
                    if (track != null) {
                        VoiceGuide.releaseTrackAsync(track);
                    }
                    // Failures are reported to the handler as a PendingTask carrying the
                    // generation and the exception.
                    owner.handler.post(new PendingTask(owner, index, e, 1));
                    return;
                }
        }
    }
}
