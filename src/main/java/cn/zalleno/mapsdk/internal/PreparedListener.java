/*
 * Starts playback once a MediaPlayer finishes preparing, but only if it is still the owner's
 * current player and the owner is enabled and not destroyed. A player replaced during asynchronous
 * preparation is ignored. Both mode values run identical code.
 */
package cn.zalleno.mapsdk.internal;

import android.media.MediaPlayer;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final int mode;
    public final VoiceGuide owner;

    public PreparedListener(VoiceGuide owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        switch (this.mode) {
            case 0:
                if (mp == this.owner.mediaPlayer && this.owner.enabled && !this.owner.destroyed) {
                    this.owner.startPlayback(mp);
                    return;
                }
                return;
            default:
                if (mp == this.owner.mediaPlayer && this.owner.enabled && !this.owner.destroyed) {
                    this.owner.startPlayback(mp);
                    return;
                }
                return;
        }
    }
}
