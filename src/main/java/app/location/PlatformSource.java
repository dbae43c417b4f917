/*
 * Adapts the Android LocationManager to LocationSource. requestUpdates stops any earlier listener,
 * then starts a new PlatformListener's thread, builds a Handler on its looper and posts a kind-1
 * DispatchRunnable there. stop posts a kind-2 DispatchTask to that listener's handler.
 * fromLocation converts a platform Location into a LocationFix, with speed and bearing as null
 * when absent.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import app.tasks.DispatchTask;

/**
 * LocationSource over the platform LocationManager. Each requestUpdates makes a new
 * PlatformListener with its own thread; only activeListener may deliver.
 */
public final class PlatformSource implements LocationSource {
    public final Context context;
    public final LocationManager locationManager;
    public PlatformListener activeListener;

    public PlatformSource(Context context) {
        // Keeps the application context, not the Context passed in, which may be an activity.
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Throws IllegalArgumentException for a null or invalid location. */
    public static LocationFix fromLocation(Location location) {
        if (location == null) throw new IllegalArgumentException("Null location");
        // Speed and bearing accuracies exist only from API 26; on older devices, or when a value
        // is missing, the field is NaN.
        boolean accuracies = Build.VERSION.SDK_INT >= 26;
        LocationFix fix = new LocationFix(location.getLatitude(), location.getLongitude(),
                location.getAccuracy(),
                location.hasSpeed() ? Float.valueOf(location.getSpeed()) : null,
                location.hasBearing() ? Float.valueOf(location.getBearing()) : null,
                location.getTime(),
                accuracies && location.hasSpeedAccuracy() ? location.getSpeedAccuracyMetersPerSecond() : Float.NaN,
                accuracies && location.hasBearingAccuracy() ? location.getBearingAccuracyDegrees() : Float.NaN);
        fix.provider = location.getProvider();
        // Converts nanoseconds to milliseconds; for example, 5,000,000,000 ns gives 5,000 ms.
        fix.elapsedRealtimeMs = location.getElapsedRealtimeNanos() / 1_000_000L;
        // isMock takes over from isFromMockProvider from API 31.
        fix.mock = Build.VERSION.SDK_INT >= 31 ? location.isMock() : location.isFromMockProvider();
        return fix;
    }

    @Override
    public void requestUpdates(LocationRequest request, FixCallback callback) {
        // Stopping first clears activeListener, so only the new listener is current once updates
        // begin.
        stop();
        PlatformListener listener = new PlatformListener(this, request, callback);
        activeListener = listener;
        // The thread is started first because the Handler is built on its looper.
        listener.thread.start();
        listener.handler = new Handler(listener.thread.getLooper());
        listener.handler.post(new DispatchRunnable(1, listener));
    }

    @Override
    public void stop() {
        PlatformListener listener = activeListener;
        if (listener == null) return;
        // Cleared before posting, so a later stop or requestUpdates does not handle this listener
        // again.
        activeListener = null;
        listener.handler.post(new DispatchTask(this, 2, listener));
    }
}
