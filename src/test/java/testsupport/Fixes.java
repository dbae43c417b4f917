package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.location.LocationTracker;
import app.location.PlatformSource;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.internal.MarkerOptions2;
import cn.zalleno.mapsdk.internal.RouteUtils;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** GPS fixes through Robolectric's location manager, and drives along a line one fix at a time. */
public final class Fixes {
    /** What a drive does at a point: the point, its segment's bearing and the metres along the line. */
    public interface Step {
        void at(ZallenoLatLng point, float bearing, double metres) throws InterruptedException;
    }

    private Fixes() {
    }

    /** A fix of 5 m accuracy at the time given. */
    public static Location at(double latitude, double longitude, long time) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A fix now, at 10 m/s on the bearing. */
    public static Location moving(ZallenoLatLng point, float bearing) {
        Location location = at(point.getLatitude(), point.getLongitude(), System.currentTimeMillis());
        location.setSpeed(10f);
        location.setBearing(bearing);
        return location;
    }

    public static void send(Location location) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** Runs the platform location listener's own thread, as the location manager's deliveries need. */
    public static void listenerIdle() {
        listenerIdle((LocationTracker) MarkerOptions2.provider.tracker);
    }

    public static void listenerIdle(LocationTracker tracker) {
        PlatformSource source = (PlatformSource) tracker.source;
        if (source.activeListener != null) shadowOf(source.activeListener.thread.getLooper()).idle();
    }

    public static float bearing(ZallenoLatLng a, ZallenoLatLng b) {
        return (float) ((RouteUtils.bearing(a, b) + 360.0) % 360.0);
    }

    /** Along each segment of the line, a point every step metres from first on, to its end. */
    public static void along(List<ZallenoLatLng> line, double first, double step, Step fix) throws InterruptedException {
        double travelled = 0.0;
        for (int i = 1; i < line.size(); i++) {
            ZallenoLatLng a = line.get(i - 1), b = line.get(i);
            double length = RouteUtils.haversineDistance(a, b);
            for (double along = first; along < length; along += step) {
                double t = along / length;
                fix.at(new ZallenoLatLng(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * t,
                        a.getLongitude() + (b.getLongitude() - a.getLongitude()) * t), bearing(a, b), travelled + along);
            }
            travelled += length;
        }
    }

    /**
     * Runs the main looper, up to a second, until the service has its latest fix's own progress result
     * (given before, also until that fix is not before): the main looper is paused, and a tick's result
     * posted meanwhile would replace it (losing e.g. the arrival).
     */
    public static void awaitProgress(NavigationForegroundService service, ZallenoLocationSample before) throws InterruptedException {
        for (int i = 0; i < 100 && service.isNavigating() && (before != null && service.lastSample == before
                || service.controller.lastRouteResult == null
                || service.controller.lastRouteResult.sample != service.lastSample); i++) {
            Thread.sleep(10L);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
