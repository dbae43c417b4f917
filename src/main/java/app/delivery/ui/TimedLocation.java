/*
 * Stamps a fix with both the wall clock and the elapsed-realtime clock at receipt, so
 * PendingLocation.accept can measure its age on both.
 */
package app.delivery.ui;

import android.os.SystemClock;

import app.location.LocationFix;

//定位结果容器，它把一次定位结果和采样时间包在一起
public final class TimedLocation {
    public final LocationFix location;
    public final long wallTime;
    public final long elapsedTime;

    public TimedLocation(LocationFix location) {
        this.location = location;
        this.wallTime = System.currentTimeMillis();
        this.elapsedTime = SystemClock.elapsedRealtime();
    }
}
