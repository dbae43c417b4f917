/*
 * Reports a successful finish to VoiceGuide.finishPlayback when a MediaPlayer completes. Both mode
 * values run the same call, so mode does not change behavior.
 */
package cn.zalleno.mapsdk.internal;

import android.media.MediaPlayer;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final int mode;
    public final VoiceGuide owner;

    public CompletionListener(VoiceGuide owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        switch (this.mode) {
            case 0:
                this.owner.finishPlayback(mp, true);
                return;
            default:
                this.owner.finishPlayback(mp, true);
                return;
        }
    }
}
