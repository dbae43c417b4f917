package cn.zalleno.mapsdk.internal;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bundled voice clips (PCM16 WAV) from assets: "locale/en/guidance/20_left" is read from
 * voice/locale/en/guidance/20_left.wav, and a key without a locale is a zh clip.
 */
public final class CueLogger {
    public final AssetManager assets;

    public CueLogger(AssetManager assets) {
        this.assets = assets;
    }

    public byte[] loadClip(String key) throws IOException {
        String path = "voice/" + (key.startsWith("locale/") ? key : "locale/zh/" + key) + ".wav";
        try (InputStream input = assets.open(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }
}
