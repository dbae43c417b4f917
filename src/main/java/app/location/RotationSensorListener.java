/*
 * Converts rotation-vector sensor events into azimuth, pitch and roll in degrees and feeds them to
 * the owner's HeadingTracker. Stale events are discarded. Updates happen under the tracker's
 * monitor, and only while this listener is still the owner's registered one.
 */
package app.location;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import app.sensor.HeadingSensor;

public final class RotationSensorListener implements SensorEventListener {
    public final HeadingSensor owner;
    public final float[] rotationMatrix = new float[9];
    public final float[] orientationAngles = new float[3];

    public RotationSensorListener(HeadingSensor owner) {
        this.owner = owner;
    }

    @Override public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Only readings from the last 250 ms are used
        long age = SystemClock.elapsedRealtimeNanos() - event.timestamp;
        // A negative age means a timestamp ahead of the clock. Such events are dropped, as are
        // events older than 250,000,000 ns.
        if (age < 0L || age > 250_000_000L) {
            return;
        }
        // Both arrays are reused for every event. getOrientation yields radians, which are
        // converted to degrees below.
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        SensorManager.getOrientation(rotationMatrix, orientationAngles);
        synchronized ((HeadingTracker) owner.state) {
            // Events reaching a listener that is no longer owner.listener are ignored, so a
            // replaced listener can't overwrite the tracker.
            if ((RotationSensorListener) owner.listener != this) {
                return;
            }
            ((HeadingTracker) owner.state).updateOrientation(
                    Math.toDegrees(orientationAngles[0]), Math.toDegrees(orientationAngles[1]),
                    Math.toDegrees(orientationAngles[2]), SystemClock.elapsedRealtime());
        }
    }
}
