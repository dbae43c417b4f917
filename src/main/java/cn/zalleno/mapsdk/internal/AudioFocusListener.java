/*
 * Forwards each system audio focus change to the owner's handler as a mode 1 FocusChangeTask, so
 * focus handling runs on the handler's thread.
 */
package cn.zalleno.mapsdk.internal;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final VoiceGuide owner;

    public AudioFocusListener(VoiceGuide owner) {
        this.owner = owner;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        this.owner.handler.post(new FocusChangeTask(this.owner, focusChange, 1));
    }
}
