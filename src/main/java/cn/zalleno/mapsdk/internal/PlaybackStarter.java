/*
 * Runs on the player's handler after background preparation and decides whether a prepared
 * AudioTrack actually starts. It claims the track from pendingKeys under the lock, then rechecks
 * the destroyed, enabled, session and file state. It validates the cue, requests audio focus, and
 * validates again before installing the track. Finally it starts playback and a PlaybackMonitor
 * that polls every 100 ms. A rejected track is released asynchronously and never becomes
 * player.audioTrack.
 */
package cn.zalleno.mapsdk.internal;

import android.media.AudioTrack;
import android.os.SystemClock;

import java.io.File;

/** 工作线程处理完成后回到主线程启动 AudioTrack 播放的执行体。 */
public final class PlaybackStarter implements Runnable {

    public final VoiceGuide voicePlayer;

    public final AudioTrack track;

    public final int sessionId;

    public final File file;

    public final WavSampleCache clip;

    public PlaybackStarter(
            VoiceGuide voicePlayer, AudioTrack track, int sessionId, File file, WavSampleCache clip) {
        this.voicePlayer = voicePlayer;
        this.track = track;
        this.sessionId = sessionId;
        this.file = file;
        this.clip = clip;
    }

    @Override
    public void run() {
        VoiceGuide voicePlayer = this.voicePlayer;
        AudioTrack track = this.track;
        int sessionId = this.sessionId;
        File file = this.file;
        WavSampleCache clip = this.clip;
        // 只有仍在待播列表中的 AudioTrack 才由这里接管
        synchronized (voicePlayer.lock) {
            // remove returns false if the track was already taken or cancelled, so each track is
            // started here at most once.
            if (!voicePlayer.pendingKeys.remove(track)) {
                return;
            }
        }
        // 回到主线程后再次确认未销毁、仍启用，且会话和文件都没有变化
        if (voicePlayer.destroyed
                || !voicePlayer.enabled
                || sessionId != voicePlayer.generation
                || file != voicePlayer.wavFile) {
            // The session number or the WAV file changed while the worker ran, so this track is
            // out of date.
            VoiceGuide.releaseTrackAsync(track);
            return;
        }
        if (!voicePlayer.validateCurrentCue()) {
            VoiceGuide.releaseTrackAsync(track);
            return;
        }
        // 拿不到音频焦点时不能播放
        if (!voicePlayer.requestAudioFocus()) {
            // A focus failure also deletes the WAV file, unlike the validation failures, which
            // keep it.
            VoiceGuide.releaseTrackAsync(track);
            voicePlayer.deleteWavFile();
            return;
        }
        // The cue is checked again after the focus request, before the current track is released.
        if (!voicePlayer.validateCurrentCue()) {
            VoiceGuide.releaseTrackAsync(track);
            return;
        }
        // The old track is released before the new one is assigned; any monitor of the old track
        // then sees a different audioTrack and stops.
        voicePlayer.releaseTrack();
        int sampleCount = clip.peakAmplitude;
        try {
            voicePlayer.audioTrack = track;
            track.setVolume(1f);
            track.play();
            voicePlayer.markSpeechStarted();
            // 每 100 毫秒轮询一次播放位置，判断播放完成或超时
            long deadlineMs = SystemClock.elapsedRealtime();
            voicePlayer.flushTask = new PlaybackMonitor(voicePlayer, track, clip, deadlineMs);
            voicePlayer.handler.postDelayed(voicePlayer.flushTask, 100);
        } catch (RuntimeException e) {
            // On failure the track is already installed, so releaseTrack frees it before
            // preparePlayer is called.
            e.toString();
            voicePlayer.releaseTrack();
            voicePlayer.preparePlayer();
        }
    }
}
