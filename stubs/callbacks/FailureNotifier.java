// Stand-in for androidx.core's CallbackWithHandler failure runnable.
package callbacks;

import fonts.FontCallback;

public final class FailureNotifier implements Runnable {
    public final FontCallback callback;
    public final int reason;

    public FailureNotifier(FontCallback callback, int reason) {
        this.callback = callback;
        this.reason = reason;
    }

    @Override
    public void run() {
        callback.onTypefaceRequestFailed(reason);
    }
}
