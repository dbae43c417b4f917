/*
 * Receives each fix already stamped as a TimedLocation.
 */
package app.delivery.ui;

//监听定位结果
public interface TimedLocationListener {
    void onLocation(TimedLocation timed);
}
