/*
 * Handler task that acts only while its MediaPlayer is still owner.mediaPlayer, so callbacks for a
 * replaced player do nothing. Mode 0 describes the routed output device, only on API 28 and up
 * where getRoutedDevice exists. Other modes act as a playback watchdog that logs a timeout and
 * ends playback as failed.
 */
package cn.zalleno.mapsdk.internal;

import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

public final class PlaybackCallbackTask implements Runnable {
    public final int mode;
    public final VoiceGuide owner;
    public final MediaPlayer player;

    public PlaybackCallbackTask(VoiceGuide owner, MediaPlayer player, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.player = player;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (this.player == this.owner.mediaPlayer && Build.VERSION.SDK_INT >= 28) {
                    VoiceGuide.describeOutputDevice(this.player.getRoutedDevice());
                    return;
                }
                return;
            default:
                if (this.player == this.owner.mediaPlayer) {
                    Log.w("ZallenoVoice", "Playback callback timed out");
                    this.owner.finishPlayback(this.player, false);
                    return;
                }
                return;
        }
    }
}
