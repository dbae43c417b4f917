/*
 * Receives Android location callbacks for one registration and forwards them to a `FixCallback`.
 * Forwarding happens only while the owning `PlatformSource` still names this instance as
 * `activeListener`, so late callbacks from a replaced listener are ignored. Each platform
 * `Location` is converted with `PlatformSource.fromLocation`. A conversion failure becomes an
 * error fix with code 4 plus a rate-limited warning log. Disabling a provider reports error code 2
 * only when none of the providers in `seenProviders` is still enabled.
 */
package app.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashSet;

/** One registration-owned lifecycle. Old listeners can never affect a newer registration. */
public final class PlatformListener implements LocationListener {
    public final PlatformSource source;
    public final HandlerThread thread = new HandlerThread("VelaLocation-platform");
    public final LocationRequest request;
    public final FixCallback callback;

    public final HashSet seenProviders = new HashSet();
    public long lastWarnMs;

    public PlatformListener(PlatformSource source, LocationRequest request, FixCallback callback) {
        this.source = source;
        Integer.toHexString(System.identityHashCode(this));
        this.request = request;
        this.callback = callback;
    }

    /**
     * Returns false for an empty set. A provider whose check throws counts as disabled.
     */
    public final boolean hasEnabledProvider() {
        for (Object o : seenProviders) {
            try {
                if (source.locationManager.isProviderEnabled((String) o)) return true;
            } catch (RuntimeException ignored) {
            }
        }
        return false;
    }

    public final void deliver(LocationFix fix) {
        // Checked again at delivery, so both the fix path and the error path obey the same
        // ownership rule.
        if (source.activeListener == this) callback.onLocation(fix);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (source.activeListener != this) return;
        int interval = LocationConstants.DEFAULT_STATE;
        try {
            deliver(PlatformSource.fromLocation(location));
        } catch (IllegalArgumentException e) {
            String detail = e.getMessage();
            int state = LocationConstants.DEFAULT_STATE;
            long now = SystemClock.elapsedRealtime();
            // At most one warning per 5000 ms of elapsed realtime, yet an error fix is still
            // delivered for every rejected location. An age of -1 marks a null location.
            if (now - lastWarnMs >= 5000) {
                lastWarnMs = now;
                long elapsedAge = location == null ? -1L : (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
                long wallAge = location != null ? System.currentTimeMillis() - location.getTime() : -1L;
                Log.w("VelaLocation", "Rejected platform fix: " + detail + ", provider=" + (location == null ? "null" : location.getProvider()) + ", elapsedAgeMs=" + elapsedAge + ", wallAgeMs=" + wallAge);
            }
            deliver(LocationFix.error(4, detail));
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only the last enabled provider going off reports an error; disabling one of several
        // stays silent.
        if (source.activeListener == this && !hasEnabledProvider()) {
            deliver(LocationFix.error(2, "Location providers disabled"));
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public Handler handler;
}
