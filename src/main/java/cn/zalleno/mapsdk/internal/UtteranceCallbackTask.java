/*
 * Carries a speech synthesis callback onto the player's handler. Mode 0 ends the utterance after
 * an error. Mode 1 hands the finished WAV file to a worker for processing, but only if the
 * utterance is still current.
 */
package cn.zalleno.mapsdk.internal;

import java.io.File;

/** 语音合成回调回到主线程后的执行体：mode = 0 出错结束本次播报，mode = 1 合成完成后处理文件。 */
public final class UtteranceCallbackTask implements Runnable {

    public final int mode;

    public final UtteranceListener listener;

    public final String utteranceId;

    public UtteranceCallbackTask(UtteranceListener listener, String utteranceId, int mode) {
        this.mode = mode;
        this.listener = listener;
        this.utteranceId = utteranceId;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // The error path ends the utterance without checking whether the id is still
                // current.
                listener.player.onUtteranceDone(utteranceId);
                break;
            default: {
                VoiceGuide player = listener.player;
                // Only the current utterance on a live, enabled player proceeds. It cancels the
                // TTS timeout and sends the WAV file held at this moment to the worker stage.
                if (!player.destroyed && player.enabled && utteranceId.equals(player.utteranceId)) {
                    player.cancelTtsTimeout();
                    File file = player.wavFile;
                    player.runOnWorker(new PlayerTask(player, file, utteranceId));
                }
                break;
            }
        }
    }
}
