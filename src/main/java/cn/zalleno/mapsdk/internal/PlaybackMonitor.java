/*
 * Polls a playing AudioTrack from the player's handler: each run either finishes the cue, handles
 * a stall, or reposts itself 100 ms later. It stops as soon as player.audioTrack is no longer the
 * track it was created for. hasPlayed persists across runs because the same instance is reposted.
 */
package cn.zalleno.mapsdk.internal;

import android.media.AudioTrack;
import android.os.SystemClock;

/** 轮询 AudioTrack 播放位置，判断播放完成、超时或失败。 */
public final class PlaybackMonitor implements Runnable {

    public final long startTime;

    public final WavSampleCache clip;

    public final AudioTrack track;

    /**
     * Becomes true once any run sees a nonzero head position and then stays true.
     */
    public boolean hasPlayed;

    public final VoiceGuide player;

    public PlaybackMonitor(VoiceGuide player, AudioTrack track, WavSampleCache clip, long startTime) {
        this.player = player;
        this.track = track;
        this.clip = clip;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        WavSampleCache clip = this.clip;
        VoiceGuide player = this.player;
        AudioTrack current = player.audioTrack;
        AudioTrack track = this.track;
        // A newer track has replaced this one, so this stale monitor ends without touching the
        // player.
        if (current != track) {
            // 当前 AudioTrack 已被替换，停止轮询
            return;
        }
        try {
            // The head position is an int frame count; masking it reads the value as unsigned 0 to
            // 2^32−1, so large positions are not negative.
            long position = track.getPlaybackHeadPosition() & 0xffffffffL;
            hasPlayed |= position > 0;
            VoiceGuide.describeOutputDevice(track.getRoutedDevice());
            int snapshotLength = clip.frameCount;
            long elapsedMs = SystemClock.elapsedRealtime() - startTime;
            long totalFrames = clip.frameCount;
            // Reaching the clip's frame count completes the cue: the track is released, the
            // reroute flag is cleared, the WAV file is deleted, audio focus is abandoned, and
            // onSpeechFinished(true) is called.
            if (position >= totalFrames) {
                player.releaseTrack();
                player.rerouteFlag = false;
                player.deleteWavFile();
                player.abandonFocus();
                player.onSpeechFinished(true);
            } else if ((position == 0 && elapsedMs > 2000)
                    || elapsedMs > totalFrames * 1000 / clip.frameRate + 4000) {
                // 超过 2 秒仍未开始播放，或比预计时长多出 4 秒：视为超时。
                // 已播出过声音且 isRepeatCue() 成立时按结束处理，否则重新准备播放
                boolean started = hasPlayed;
                // Example: 48000 frames at 16000 frames per second expect 3000 ms, so this branch
                // runs once more than 7000 ms have elapsed. The track is released before either
                // outcome.
                player.releaseTrack();
                if (started && player.isRepeatCue()) {
                    player.rerouteFlag = false;
                    player.deleteWavFile();
                    player.abandonFocus();
                    player.onSpeechFinished(false);
                } else {
                    player.preparePlayer();
                }
            } else {
                // Reposts this same instance, keeping hasPlayed and startTime.
                player.handler.postDelayed(this, 100);
            }
        } catch (RuntimeException e) {
            // 查询播放状态失败时按超时同样处理
            e.toString();
            // Uses the same decision as the timeout branch: finish only if sound was heard and
            // isRepeatCue holds; otherwise prepare playback again.
            boolean started = hasPlayed;
            player.releaseTrack();
            if (started && player.isRepeatCue()) {
                player.rerouteFlag = false;
                player.deleteWavFile();
                player.abandonFocus();
                player.onSpeechFinished(false);
            } else {
                player.preparePlayer();
            }
        }
    }
}
