// Stand-in for androidx.core's CallbackWithHandler runnable: delivers a retrieved typeface (kind 3).
package tasks;

import android.graphics.Typeface;

import fonts.FontCallback;

public final class CallbackTask implements Runnable {
    public final FontCallback callback;
    public final int kind;
    public final Typeface typeface;

    public CallbackTask(FontCallback callback, int kind, Typeface typeface) {
        this.callback = callback;
        this.kind = kind;
        this.typeface = typeface;
    }

    @Override
    public void run() {
        // Ignores kind; androidx reports failed requests through onTypefaceRequestFailed instead.
        callback.onTypefaceRetrieved(typeface);
    }
}
