/*
 * Represents one entry in DeliveryLocationService's shared set of active sessions. Closing it once
 * removes that entry and stops the service when no session is left, so the service runs while any
 * session stays open.
 */
package app.delivery.ui;

import android.content.Context;
import android.content.Intent;

import app.tasks.DispatchTask;

import cn.zalleno.mapsdk.delivery.DeliveryLocationService;
import cn.zalleno.mapsdk.internal.MarkerOptions2;

import java.util.Set;

//负责一次位置追踪会话的生命周期管理
public final class TrackingSession implements AutoCloseable {
    public boolean closed;
    //注册服务的上下文
    public final Context context;
    /**
     * Stored here for other code to read; close does not run it.
     */
    public final Runnable stopAction;

    public TrackingSession(Context context, DispatchTask stopAction) {
        this.context = context;
        this.stopAction = stopAction;
    }

    @Override
    public void close() {
        MarkerOptions2.checkMainThread();
        if (closed) return;
        closed = true;
        Set activeCallbacks = DeliveryLocationService.activeStopCallbacks;
        activeCallbacks.remove(this);
        // 没有追踪会话时停止后台服务
        if (activeCallbacks.isEmpty()) {
            context.stopService(new Intent(context, DeliveryLocationService.class));
        }
    }
}
