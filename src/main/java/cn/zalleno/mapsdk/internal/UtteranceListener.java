/*
 * Receives speech synthesis progress callbacks and posts them to player.handler as
 * UtteranceCallbackTask instances: mode 1 for done and mode 0 for errors. onStart does nothing.
 */
package cn.zalleno.mapsdk.internal;

import android.speech.tts.UtteranceProgressListener;

/** 接收语音合成回调，并转到主线程处理。 */
public final class UtteranceListener extends UtteranceProgressListener {

    public final VoiceGuide player;

    public UtteranceListener(VoiceGuide player) {
        this.player = player;
    }

    @Override
    public void onStart(String utteranceId) {
    }

    @Override
    public void onDone(String utteranceId) {
        // A done callback with a null id is dropped, because the posted task compares ids with
        // utteranceId.equals.
        if (utteranceId != null) {
            player.handler.post(new UtteranceCallbackTask(this, utteranceId, 1));
        }
    }

    @Override
    public void onError(String utteranceId) {
        // Errors are posted even with a null id, which is then passed to onUtteranceDone.
        player.handler.post(new UtteranceCallbackTask(this, utteranceId, 0));
    }

    @Override
    public void onError(String utteranceId, int errorCode) {
        // The error code is ignored; both error forms end up in the same path.
        onError(utteranceId);
    }
}
