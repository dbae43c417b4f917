/*
 * Forwards every audio device addition or removal to VoiceGuide.onDeviceChanged for the held
 * player, without looking at which devices changed.
 */
package cn.zalleno.mapsdk.internal;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

/** 音频输出设备增加或移除时，交给 VoiceGuide 处理设备切换。 */
public final class DeviceChangeListener extends AudioDeviceCallback {

    /**
     * The player passed to VoiceGuide.onDeviceChanged on each callback.
     */
    public final VoiceGuide player;

    public DeviceChangeListener(VoiceGuide player) {
        this.player = player;
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        VoiceGuide.onDeviceChanged(player);
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        VoiceGuide.onDeviceChanged(player);
    }
}
