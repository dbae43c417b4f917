// Stand-in for ActivityRecreator's posted runnables: kind 0 records the token, kind 1 unregisters the callbacks.
package recreate;

import android.app.Application;

public final class RecreationStep implements Runnable {
    public final int kind;
    public final RecreationCallbacks callbacks;
    public final Object token;
    public final Application app;

    public RecreationStep(RecreationCallbacks callbacks, int kind, Object token) {
        this.kind = kind;
        this.callbacks = callbacks;
        this.token = token;
        this.app = null;
    }

    public RecreationStep(int kind, Application app, RecreationCallbacks callbacks, boolean unused) {
        this.kind = kind;
        this.callbacks = callbacks;
        this.token = null;
        this.app = app;
    }

    @Override
    public void run() {
        if (kind == 0) {
            callbacks.currentlyRecreatingToken = token;
        } else {
            app.unregisterActivityLifecycleCallbacks(callbacks);
        }
    }
}
