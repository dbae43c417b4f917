/*
 * Two-stage playback of a synthesized WAV file, with the stage chosen by constructor argument
 * order. Mode 0 (file before id) runs on a worker: it normalizes the file's loudness, writes the
 * result back when it changed, and always posts a mode 1 task to the player's handler. Mode 1 (id
 * before file) runs there: it drops stale requests, cancels the TTS timeout, then starts an
 * asynchronous MediaPlayer guarded by a 5 s timeout task.
 */
package cn.zalleno.mapsdk.internal;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** 语音文件处理任务：mode = 0 在工作线程处理 WAV 文件，mode = 1 回到主线程用 MediaPlayer 播放。 */
public final class PlayerTask implements Runnable {

    public final VoiceGuide player;

    public final int mode;

    public final File file;

    public final String utteranceId;

    /**
     * Mode 0, the worker stage; the argument order is the only thing that separates the two
     * constructors.
     */
    public PlayerTask(VoiceGuide player, File file, String utteranceId) {
        this.mode = 0;
        this.player = player;
        this.file = file;
        this.utteranceId = utteranceId;
    }

    /**
     * Mode 1, the handler stage; it is posted by prepareWav.
     */
    public PlayerTask(VoiceGuide player, String utteranceId, File file) {
        this.mode = 1;
        this.player = player;
        this.utteranceId = utteranceId;
        this.file = file;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                prepareWav(player, file, utteranceId);
                break;
            default:
                player(player, file, utteranceId);
                break;
        }
    }

    // ───────────────────────── WAV 准备（后台线程） ──────────────────────────

    /**
     * 后台线程：读取 WAV 文件并做响度处理，内容有变化时写回原文件，
     * 然后回到主线程播放。
     */
    private static void prepareWav(VoiceGuide player, File file, String utteranceId) {
        // A null or missing file skips processing, but the playback stage is still posted and then
        // ends the utterance.
        if (file != null && file.isFile()) {
            try {
                byte[] bytes = VoiceGuide.readFileBytes(file);
                byte[] normalized = WavSampleCache.normalizeLoudness(bytes);
                // An identical array means nothing changed, so no write happens. The file is also
                // left alone if the player was destroyed or moved on to another WAV file.
                if (normalized != bytes
                        && !player.destroyed
                        && file == player.wavFile) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(normalized);
                    }
                }
            } catch (IOException ignored) {
                // 改写失败时保留原 WAV
            }
        }
        // Posted whether processing succeeded, was skipped or failed, so every worker run reaches
        // the playback stage.
        player.handler.post(new PlayerTask(player, utteranceId, file));
    }

    // ─────────────────────────── 音频文件播放（主线程） ──────────────────────────

    /**
     * 主线程：确认状态未变后用 MediaPlayer 播放 WAV 文件，
     * 文件不可用时直接结束本次播报。
     */
    private static void player(
            VoiceGuide player, File file, String utteranceId) {
        // The request is stale if the player is destroyed, disabled, on a different utterance, or
        // holding a different file; it is dropped without ending anything.
        if (player.destroyed
                || !player.enabled
                || !utteranceId.equals(player.utteranceId)
                || file != player.wavFile
                || player.destroyed
                || !player.enabled
                || !utteranceId.equals(player.utteranceId)) {
            return;
        }
        // 取消语音合成超时
        player.cancelTtsTimeout();
        File wavFile = player.wavFile;
        // The file may be null or already gone; the utterance is then finished directly instead of
        // waiting for the timeout.
        if (wavFile == null || !wavFile.isFile()) {
            // 没有可播放的文件时直接结束本次播报
            player.onUtteranceDone(utteranceId);
            return;
        }
        // 释放旧的 MediaPlayer
        player.releasePlayer();
        MediaPlayer mp = new MediaPlayer();
        // Stored before configuration, so player.mediaPlayer refers to this instance while its
        // listeners and timeout are pending.
        player.mediaPlayer = mp;
        try {
            // 以导航语音用途、语音内容类型播放
            mp.setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            mp.setDataSource(player.wavFile.getAbsolutePath());
            mp.setVolume(1f, 1f);
            mp.setOnPreparedListener(new PreparedListener(player, 1));
            mp.setOnCompletionListener(new CompletionListener(player, 1));
            mp.setOnErrorListener(new ErrorListener(player, 1));
            // 异步准备，5 秒超时
            player.cancelPlayerTimeout();
            player.playerTimeoutTask =
                    new PlaybackCallbackTask(player, mp, 1);
            player.handler.postDelayed(player.playerTimeoutTask, 5000);
            // The 5 s timeout is posted before prepareAsync, so it covers the whole preparation.
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failed data source or setup hands this MediaPlayer to onPlaybackInterrupted.
            player.onPlaybackInterrupted(mp);
        }
    }
}
