/*
 * Tracks one location request from creation to a single completion. accept judges each candidate
 * fix by error code, age and accuracy. For a usable fix it builds a RouteEngine that carries the
 * fix in state and the distance to target in owner. finish then closes the request, which cancels
 * the timeout, closes the subscription and leaves client.pending, before calling the callback
 * once.
 */
package app.delivery.ui;

import android.os.SystemClock;

import app.routing.RouteEngine;

import cn.zalleno.mapsdk.delivery.DeliveryPoint;
import cn.zalleno.mapsdk.internal.MarkerOptions2;

//单次定位请求——异步版本
public final class PendingLocation implements AutoCloseable {
    public final LocationClient client;
    public final LocationCallback callback;
    public final LocationOptions options;
    public final DeliveryPoint target;
    public LocationSubscription subscription;
    /**
     * Error fixes and accuracy rejections overwrite this text, and the timeout failure reports
     * whatever it holds last.
     */
    public String message = "定位超时，请重试";
    public boolean accuracyLow;
    public boolean closed;
    public final LocationTask timeoutTask = new LocationTask(this, 1);

    public PendingLocation(LocationClient client, DeliveryPoint target,
                    LocationOptions options, LocationCallback callback) {
        this.client = client;
        this.target = target;
        this.options = options;
        this.callback = callback;
    }

    @Override
    public void close() {
        MarkerOptions2.checkMainThread();
        if (closed) return;
        closed = true;
        client.handler.removeCallbacks(timeoutTask);
        if (subscription != null) subscription.close();
        client.pending.remove(this);
    }

    //处理定位结果
    public boolean accept(TimedLocation timed) {
        if (closed) return false;
        // 定位失败（如无权限、定位不可用）
        if (timed.location.errorCode != 0) {
            message = timed.location.errorMessage;
            if (timed.location.errorCode == 1) {
                finish(null, new LocationFailure(
                        "LOCATION_PERMISSION", message));
            }
            return closed;
        }
        long currentWallTime = System.currentTimeMillis();
        long currentElapsed = SystemClock.elapsedRealtime();
        // 计算定位的年龄（从采集到现在经过了多久），优先使用 GPS 自带的时间戳，
        //否则用系统收到定位的时间兜底。
        long age = timed.location.timeMillis > 0L
                && timed.location.timeMillis <= timed.wallTime + 1000L
                && currentElapsed >= timed.elapsedTime
                ? Math.max(Math.max(0L, currentWallTime - timed.location.timeMillis),
                currentElapsed - timed.elapsedTime
                        + Math.max(0L, timed.wallTime - timed.location.timeMillis))
                : Long.MAX_VALUE;
        // 定位太旧，丢弃
        long maxAge = options.maxAge != 0 ? options.maxAge : 1000L;
        if (age > maxAge) return false;
        // 精度不够，丢弃
        if (timed.location.accuracy <= 0 || timed.location.accuracy > options.accuracy) {
            accuracyLow = true;
            message = "定位精度不足，请移动到信号较好的位置后重试";
            return false;
        }
        RouteEngine result = new RouteEngine();
        result.state = timed.location;
        Double distance;
        if (target == null) {
            distance = null;
        } else {
            // 半正矢公式，乘以地球直径（米）得到距离
            DeliveryPoint point = DeliveryPoint.wgs84(timed.location.latitude, timed.location.longitude);
            double latDelta = Math.toRadians(target.latitude - point.latitude);
            double lonDelta = Math.toRadians(target.longitude - point.longitude);
            double latTerm = Math.pow(Math.sin(latDelta / 2.0), 2.0);
            double cosProduct = Math.cos(Math.toRadians(target.latitude))
                    * Math.cos(Math.toRadians(point.latitude));
            // Clamping to [0, 1] stops rounding error from making asin return NaN. A latitude
            // difference of 0.001 degrees gives about 111 m.
            distance = Math.asin(Math.sqrt(Math.max(0.0,
                    Math.min(1.0, Math.pow(Math.sin(lonDelta / 2.0), 2.0) * cosProduct + latTerm)))) * 1.2742E07;
        }
        result.owner = distance;
        finish(result, null);
        return true;
    }

    //这次定位请求只会结束一次。——它负责清理资源、把成功结果或失败原因返回给调用者
    public void finish(RouteEngine result, LocationFailure failure) {
        if (closed) return;
        // Closing before the callback means that a callback which re-enters finish or close does
        // nothing.
        close();
        callback.onComplete(result, failure);
    }
}
