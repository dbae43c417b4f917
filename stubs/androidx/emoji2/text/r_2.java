// Stand-in for androidx.emoji2.text.FontRequestEmojiCompatConfig.FontRequestMetadataLoader (R8 name r_2).
package androidx.emoji2.text;

import android.content.Context;

import app.maps.support.SdkUtils;

import fonts.FontEntry;

import pool.ObjectPool;

public class r_2 {
    public final Context a;
    public final ObjectPool c = new ObjectPool();
    public final Object d = new Object();
    public SdkUtils h;

    public r_2(Context context) {
        this.a = context;
    }

    /** Fetches the font; no font provider exists here, so the result is FONT_NOT_FOUND (1). */
    public FontEntry c() {
        FontEntry entry = new FontEntry();
        entry.resultCode = 1;
        return entry;
    }

    /** Cleans up after a load: drops the listener. */
    public void a() {
        synchronized (d) {
            h = null;
        }
    }
}
