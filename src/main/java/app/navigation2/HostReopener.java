package app.navigation2;

import android.content.Context;

/** Target of DispatchRunnable kind 16: reopens the host app from the guidance overlay. */
public final class HostReopener {
    public final Context context;

    public HostReopener(Context context) {
        this.context = context;
    }
}
