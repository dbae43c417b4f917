/*
 * Runs one-shot location requests and one continuous tracking session on the main looper's
 * handler. requestLocation creates a PendingLocation, keeps it in pending until it ends, and posts
 * a LocationTask that starts the work. startTracking registers a TrackingSession in
 * DeliveryLocationService's shared set, starts that service, then subscribes through provider.
 * close ends tracking and every pending request; after that, both request methods throw.
 */
package app.delivery.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.compat.ForegroundServiceStarter;
import app.tasks.DispatchTask;
import app.tracking.DispatchAdapter;

import cn.zalleno.mapsdk.delivery.DeliveryLocationService;
import cn.zalleno.mapsdk.delivery.DeliveryPoint;
import cn.zalleno.mapsdk.internal.MarkerOptions2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

//配送定位客户端
public final class LocationClient implements AutoCloseable {
    public final MarkerOptions2 provider;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds PendingLocation handles in insertion order; each one removes itself when it closes.
     */
    public final LinkedHashSet pending = new LinkedHashSet();
    public LocationSubscription subscription;
    public TrackingSession trackingSession;
    public boolean closed;

    //创建定位客户端
    public LocationClient(Context context) {
        provider = MarkerOptions2.getInstance(context);
    }

    @Override
    public void close() {
        MarkerOptions2.checkMainThread();
        // Repeated calls to close stop here and do nothing.
        if (closed) return;
        closed = true;
        stopTracking();
        // The set is copied first because each PendingLocation.close removes itself from pending.
        // Removing entries while iterating the set directly would throw
        // ConcurrentModificationException.
        ArrayList values = new ArrayList(pending);
        for (Iterator iterator = values.iterator(); iterator.hasNext();) {
            ((PendingLocation) iterator.next()).close();
        }
        // Drops any start or timeout LocationTask that is still queued on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    //发起一次异步定位，并返回一个 PendingLocation 句柄，允许调用者在结果返回之前取消本次请求
    public PendingLocation requestLocation(DeliveryPoint target,
            LocationOptions options, LocationCallback callback) {
        MarkerOptions2.checkMainThread();
        if (closed) throw new IllegalStateException("DeliveryLocationClient closed");
        // 上限保护
        if (pending.size() >= 16) {
            throw new IllegalStateException("At most 16 pending location measurements");
        }

        PendingLocation result = new PendingLocation(
                this, target, options, callback);
        // 加入待完成集合
        pending.add(result);
        // The start is posted rather than run inline, so the caller gets the handle first and can
        // close it. The task then sees closed and does nothing.
        handler.post(new LocationTask(result, 0));
        return result;
    }

    //持续位置追踪
    public void startTracking(Activity activity, DispatchAdapter update) {
        MarkerOptions2.checkMainThread();
        if (closed) throw new IllegalStateException("DeliveryLocationClient closed");
        // 如果已经有一个追踪会话在运行，先把它停掉，再建一个新的
        stopTracking();
        DispatchTask closeUi = new DispatchTask(this, 1, update);
        // 在后台定位服务中登记本次追踪会话，并启动服务
        MarkerOptions2.checkMainThread();
        Set sessions = DeliveryLocationService.activeStopCallbacks;
        // At most 16 sessions may be registered in the service's shared set, counted across all
        // clients.
        if (sessions.size() >= 16) {
            throw new IllegalStateException("Too many tracking clients");
        }
        Context applicationContext = activity.getApplicationContext();
        TrackingSession session = new TrackingSession(applicationContext, closeUi);
        sessions.add(session);
        try {
            Intent intent = new Intent(applicationContext, DeliveryLocationService.class);
            // API 26 and above start the service through ForegroundServiceStarter; older versions
            // call startService directly.
            if (Build.VERSION.SDK_INT >= 26) {
                ForegroundServiceStarter.start(applicationContext, intent);
            } else {
                applicationContext.startService(intent);
            }
        } catch (RuntimeException error) {
            // Unregisters the session so that a failed start leaves no entry keeping the set
            // non-empty.
            sessions.remove(session);
            throw error;
        }
        // Assigned before subscribing so that the failure path below, and any later stopTracking,
        // can close it.
        trackingSession = session;

        try {
            // 向系统申请持续定位更新
            subscription = provider.subscribe(new RequestTask(
                    this, 0, update));
        } catch (RuntimeException error) {
            //如果申请失败，关闭该会话，并抛出异常
            trackingSession.close();
            trackingSession = null;
            throw error;
        }
    }

    //停止位置追踪
    public void stopTracking() {
        MarkerOptions2.checkMainThread();
        if (subscription != null) {
            subscription.close();
            subscription = null;
        }

        if (trackingSession != null) {
            trackingSession.close();
            trackingSession = null;
        }
    }
}
