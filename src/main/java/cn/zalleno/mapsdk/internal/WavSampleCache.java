/*
 * Serves two roles chosen by constructor: a synchronized LRU map with hit and miss counters, or a
 * decoded clip. The static helpers read a RIFF/WAVE byte array: parseWav walks its chunks and
 * builds a clip, and normalizeLoudness uses that clip's levels to boost quiet audio in a copy of
 * the file. get, put, trimToSize and the cache branch of toString cast interleavedPcm to a map, so
 * they only work on the map-backed form.
 */
package cn.zalleno.mapsdk.internal;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Either a small LRU cache (mode 1) or a parsed PCM16 WAV clip (mode 0).
 * The fields are shared by both uses, as noted on each of them.
 */
public class WavSampleCache {

    // 1 for an LRU cache, 0 for a WAV clip
    public final int mode;

    // WAV: the PCM16 data bytes; cache: the access-ordered LinkedHashMap
    public final Object interleavedPcm;

    // WAV: the sample rate; cache: the current entry count
    public int frameRate;
    // WAV: the channel count; cache: the maximum entry count
    public final int channelCount;
    // WAV: the number of frames; cache: the hit count
    public int frameCount;
    // WAV: the largest absolute sample value; cache: the miss count
    public int peakAmplitude;

    /**
     * The map is built in access order, so iteration starts at the least recently used key.
     */
    public WavSampleCache(int maxSize) {
        mode = 1;
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.channelCount = maxSize;
        interleavedPcm = new LinkedHashMap<>(0, 0.75F, true);
    }

    public WavSampleCache(byte[] interleavedPcm, int frameRate, int channelCount) {
        mode = 0;
        this.interleavedPcm = interleavedPcm;
        this.frameRate = frameRate;
        this.channelCount = channelCount;
        // Bytes are read as little-endian signed 16-bit samples; e.g. 8 bytes of stereo are 2
        // frames. The peak can reach 32768 because the abs of the short is taken as an int.
        frameCount = interleavedPcm.length / (channelCount * 2);
        int peak = 0;
        for (int i = 0; i + 1 < interleavedPcm.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((interleavedPcm[i + 1] << 8) | (interleavedPcm[i] & 0xff))));
        }
        peakAmplitude = peak;
    }

    /**
     * Measures RMS over samples louder than 200, picks gain = min(4, 10000 / rms, 30000 / peak),
     * and returns the input array itself for silent clips or gains up to 1.01; e.g. rms 2500 and
     * peak 9000 give min(4, 4, 3.33) = 3.33. Since the gain never exceeds 30000 / peak, scaled
     * samples stay within 16 bits.
     */
    public static byte[] normalizeLoudness(byte[] wavBytes) throws IOException {
        WavSampleCache sample = parseWav(wavBytes);
        byte[] pcmBytes = (byte[]) sample.interleavedPcm;
        double sumSquares = 0.0D;
        int audibleCount = 0;
        for (int i = 0; i + 1 < pcmBytes.length; i += 2) {
            short pcm = (short) ((pcmBytes[i] & 0xff) | (pcmBytes[i + 1] << 8));
            if (Math.abs(pcm) > 200) {
                sumSquares += (double) pcm * (double) pcm;
                audibleCount++;
            }
        }
        if (audibleCount == 0 || sample.peakAmplitude == 0) {
            return wavBytes;
        }
        double rms = Math.sqrt(sumSquares / audibleCount);
        double targetGain = Math.min(4.0D, 10000.0D / rms);
        targetGain = Math.min(targetGain, 30000.0D / sample.peakAmplitude);
        if (targetGain <= 1.01D) {
            return wavBytes;
        }

        byte[] normalized = wavBytes.clone();
        int p = 12;
        // This walk repeats parseWav's chunk layout on the copy and relies on parseWav having
        // already rejected chunk sizes that overrun the array.
        while (p + 8 <= normalized.length) {
            int chunkSize = readLeInt(normalized, p + 4);
            if (matchesAscii(normalized, p, "data")) {
                for (int i = p + 8; i + 1 < p + 8 + chunkSize; i += 2) {
                    short pcm = (short) ((normalized[i] & 0xff) | (normalized[i + 1] << 8));
                    int scaled = (int) Math.round((double) pcm * targetGain);
                    normalized[i] = (byte) scaled;
                    normalized[i + 1] = (byte) (scaled >> 8);
                }
            }
            p += 8 + chunkSize + (chunkSize & 1);
        }
        return normalized;
    }

    /**
     * The top byte needs no mask because shifting it by 24 discards the sign-extended bits; sizes
     * of 2^31 or more come out negative.
     */
    public static int readLeInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff)
                | ((bytes[offset + 1] & 0xff) << 8)
                | ((bytes[offset + 2] & 0xff) << 16)
                | (bytes[offset + 3] << 24);
    }

    public static WavSampleCache parseWav(byte[] bytes) throws IOException {
        if (bytes.length < 44 || !matchesAscii(bytes, 0, "RIFF") || !matchesAscii(bytes, 8, "WAVE")) {
            throw new IOException("Invalid WAV");
        }
        int p = 12;
        int frameRate = 0;
        int channelCount = 0;
        byte[] data = null;
        while (p + 8 <= bytes.length) {
            // Each chunk is an 8-byte header (4-byte id, little-endian size) plus a body padded to
            // an even length; e.g. size 7 advances p by 16.
            int chunkSize = readLeInt(bytes, p + 4);
            if (chunkSize < 0 || chunkSize > bytes.length - p - 8) {
                throw new IOException("Invalid WAV chunk");
            }
            if (matchesAscii(bytes, p, "fmt ")) {
                // Only format tag 1 with 16 bits per sample is accepted, read at body offsets 0
                // and 14; the channel count sits at offset 2 and the rate at offset 4.
                if (chunkSize < 16
                        || bytes[p + 8] != 1
                        || bytes[p + 9] != 0
                        || bytes[p + 22] != 16
                        || bytes[p + 23] != 0) {
                    throw new IOException("Expected PCM16");
                }
                channelCount = (bytes[p + 10] & 0xff) | ((bytes[p + 11] & 0xff) << 8);
                frameRate = readLeInt(bytes, p + 12);
            }
            // A later fmt or data chunk replaces an earlier one.
            if (matchesAscii(bytes, p, "data")) {
                data = Arrays.copyOfRange(bytes, p + 8, p + 8 + chunkSize);
            }
            p += 8 + chunkSize + (chunkSize & 1);
        }
        // Only 8000–48000 Hz mono or stereo with a non-empty data chunk of whole frames is
        // accepted.
        if (frameRate < 8000
                || frameRate > 48000
                || channelCount < 1
                || channelCount > 2
                || data == null
                || data.length == 0
                || data.length % (channelCount * 2) != 0) {
            throw new IOException("Invalid PCM format");
        }
        return new WavSampleCache(data, frameRate, channelCount);
    }

    /**
     * Compares the four bytes at offset with the first four characters of value; callers keep
     * offset + 4 within the array.
     */
    public static boolean matchesAscii(byte[] data, int offset, String value) {
        for (int index = 0; index < 4; index++) {
            if (data[offset + index] != value.charAt(index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hit rate is the integer percentage of hits over all lookups, 0 before any: 3 hits and 1 miss
     * give 75%.
     */
    private final synchronized String describeCache() {
        int hits = frameCount;
        int total = peakAmplitude + hits;
        int hitPercent = total != 0 ? hits * 100 / total : 0;
        Locale locale = Locale.US;
        return "LruCache[maxSize=" + channelCount + ",hits=" + frameCount + ",misses=" + peakAmplitude
                + ",hitRate=" + hitPercent + "%]";
    }

    public Object get(Object key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        Object value;
        synchronized (this) {
            // Reading an access-ordered map moves a found key to the most recently used end.
            value = ((LinkedHashMap) interleavedPcm).get(key);
            if (value == null) {
                peakAmplitude++;
                return null;
            }
            frameCount++;
        }
        return value;
    }

    public Object put(Object key, Object value) {
        if (key == null) {
            throw new NullPointerException("key == null || value == null");
        }
        Object previous;
        synchronized (this) {
            // The entry count is raised before the insert and lowered again when a key is
            // replaced, so it tracks the map size.
            frameRate++;
            previous = ((LinkedHashMap) interleavedPcm).put(key, value);
            if (previous != null) {
                frameRate--;
            }
        }
        // Trimming runs outside this lock and re-locks for each eviction.
        trimToSize(channelCount);
        return previous;
    }

    public void trimToSize(int maxSize) {
        while (true) {
            synchronized (this) {
                // A negative count, or an empty map with a nonzero count, means the count no
                // longer matches the map.
                if (frameRate < 0 || ((LinkedHashMap) interleavedPcm).isEmpty() && frameRate != 0) {
                    throw new IllegalStateException(getClass().getName()
                            + ".sizeOf() is reporting inconsistent results!");
                }
                if (frameRate > maxSize && !((LinkedHashMap) interleavedPcm).isEmpty()) {
                    // evict the least recently used entry
                    Map.Entry entry = (Map.Entry) ((LinkedHashMap) interleavedPcm).entrySet().iterator().next();
                    Object key = entry.getKey();
                    entry.getValue();
                    ((LinkedHashMap) interleavedPcm).remove(key);
                    frameRate--;
                    continue;
                }
                return;
            }
        }
    }

    @Override
    public String toString() {
        switch (mode) {
            case 1:
                return describeCache();
            default:
                return super.toString();
        }
    }

}
