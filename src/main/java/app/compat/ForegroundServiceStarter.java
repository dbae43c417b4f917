/*
 * Static wrapper that passes the intent straight to the context; callers must be on API 26 or
 * later.
 */
package app.compat;

import android.content.Context;
import android.content.Intent;

/** Context.startForegroundService (API 26+). */
public final class ForegroundServiceStarter {
    public static void start(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
