/*
 * Completes TTS setup on the handler thread once the engine reports its init status. The result is
 * ignored unless the token still matches ttsGeneration, the owner is alive and an engine exists.
 * If init fails or the language is unavailable, playNextInQueue is tried first, and the engine is
 * shut down only when that returns false. On success the engine is configured, marked ready, and
 * given any text that queued while it started.
 */
package cn.zalleno.mapsdk.internal;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

public final class TtsReadyTask implements Runnable {
    public final VoiceGuide owner;
    public final int token;
    public final int status;

    public TtsReadyTask(VoiceGuide owner, int i, int i2) {
        this.owner = owner;
        this.token = i;
        this.status = i2;
    }

    @Override
    public final void run() {
        if (this.token == this.owner.ttsGeneration && !this.owner.destroyed && this.owner.tts != null) {
            // Cancelled first so the mode 0 FocusChangeTask timeout cannot shut down an engine
            // that did report.
            this.owner.cancelInitTimeout();
            if (this.status != 0) {
                if (this.owner.playNextInQueue()) return;
                this.owner.shutdownTts();
            } else {
                boolean my = this.owner.locale.equals("my");
                this.owner.tts.setAudioAttributes(this.owner.audioAttributes);
                // Burmese speaks at 1.2x; every other locale at normal rate.
                this.owner.tts.setSpeechRate(my ? 1.2f : 1.0f);
                this.owner.tts.setPitch(1.0f);
                // "my" maps to my-MM, "en" to en-US, and any other locale to zh-CN.
                int languageResult = this.owner.tts.setLanguage(Locale.forLanguageTag(this.owner.locale.equals("my") ? "my-MM" : this.owner.locale.equals("en") ? "en-US" : "zh-CN"));
                if (languageResult == TextToSpeech.LANG_MISSING_DATA || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                    if (this.owner.playNextInQueue()) return;
                    this.owner.shutdownTts();
                } else {
                    this.owner.tts.setOnUtteranceProgressListener(new UtteranceListener(this.owner));
                    this.owner.ttsReady = true;
                    if (this.owner.enabled && this.owner.pendingText != null) {
                        String text = this.owner.pendingText;
                        // Cleared before speaking so the queued text is spoken only once.
                        this.owner.pendingText = null;
                        this.owner.speakText(text);
                    }
                }
            }
        }
    }
}
