package app.sensor;

import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.HandlerThread;

/**
 * Rotation-vector heading source of a LocationTracker: state is its HeadingTracker (and the lock
 * for listener), thread the sensor's HandlerThread.
 */
public final class HeadingSensor {
    public Object state;
    public Object sensorManager;
    public Object thread;
    public Object listener;

    public HeadingSensor(int unused) {
    }

    public final void stop() {
        synchronized (state) {
            if (listener != null) {
                ((SensorManager) sensorManager).unregisterListener((SensorEventListener) listener);
                listener = null;
            }
        }
        if (thread != null) {
            ((HandlerThread) thread).quitSafely();
            thread = null;
        }
    }
}
