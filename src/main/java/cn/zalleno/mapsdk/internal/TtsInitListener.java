/*
 * Relays the TextToSpeech init status to the owner's handler along with the token given at
 * construction, so TtsReadyTask can ignore results from an engine already replaced.
 */
package cn.zalleno.mapsdk.internal;

import android.speech.tts.TextToSpeech;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final VoiceGuide owner;
    public final int token;

    public TtsInitListener(VoiceGuide owner, int i) {
        this.owner = owner;
        this.token = i;
    }

    @Override
    public final void onInit(int status) {
        this.owner.handler.post(new TtsReadyTask(this.owner, this.token, status));
    }
}
