/*
 * Handler-thread task with two unrelated jobs sharing one int field. In mode 0 the int is a
 * ttsGeneration token, so this acts as a TTS initialization timeout. If the token still matches
 * and the owner is alive, the engine is shut down. Any other mode applies an audio focus change
 * posted by AudioFocusListener.
 */
package cn.zalleno.mapsdk.internal;

import android.os.SystemClock;
import android.util.Log;

public final class FocusChangeTask implements Runnable {
    public final int mode;
    public final VoiceGuide owner;
    public final int focusChange;

    public FocusChangeTask(VoiceGuide owner, int focusChange, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.focusChange = focusChange;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                int focusChange = this.focusChange;
                VoiceGuide owner = this.owner;
                if (!owner.destroyed && focusChange == owner.ttsGeneration) {
                    Log.w("ZallenoVoice", "TTS initialization timed out");
                    owner.shutdownTts();
                    return;
                }
                return;
            default:
                int focusChange2 = this.focusChange;
                VoiceGuide owner2 = this.owner;
                if (owner2.destroyed) {
                    return;
                }
                // 1 is AUDIOFOCUS_GAIN: the pending request and retry time are cleared, and focus
                // is released again right away if nothing is speaking.
                if (focusChange2 == 1) {
                    owner2.focusRequestPending = false;
                    owner2.focusRetryTime = 0L;
                    if (!owner2.speaking) {
                        owner2.abandonFocus();
                    }
                    owner2.notifyEvent("state", "", "音频焦点恢复，等待新定位评估提示");
                    return;
                }
                // Focus losses are negative. -2 (transient) and -3 (transient, may duck) leave a
                // request pending, while -1 (permanent) does not. Speech is interrupted and a
                // retry time 5000 ms ahead is set: at elapsed 100000 ms it becomes 105000 ms.
                if (focusChange2 < 0) {
                    owner2.focusRequestPending = focusChange2 == -2 || focusChange2 == -3;
                    owner2.lastPlayTime = SystemClock.elapsedRealtime();
                    owner2.focusRetryTime = SystemClock.elapsedRealtime() + 5000L;
                    owner2.interruptSpeech("导航语音已被其他音频打断，将在可播放时重新评估提示", owner2.focusRequestPending);
                    return;
                }
                return;
        }
    }
}
