/*
 * On a MediaPlayer error, mode 0 ends playback as failed and any other mode treats the error as an
 * interruption. Returning true marks the error handled, so MediaPlayer does not also fire its
 * completion listener.
 */
package cn.zalleno.mapsdk.internal;

import android.media.MediaPlayer;

public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final int mode;
    public final VoiceGuide owner;

    public ErrorListener(VoiceGuide owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        switch (this.mode) {
            case 0:
                this.owner.finishPlayback(mediaPlayer, false);
                return true;
            default:
                this.owner.onPlaybackInterrupted(mediaPlayer);
                return true;
        }
    }
}
