/*
 * Runs a foreground service that keeps a location notification up while tracking sessions are
 * registered, and closes those sessions on request. onStartCommand creates the notification
 * channel on Android O and later, builds an ongoing notification whose stop button sends an intent
 * back to this same service, and enters the foreground. A stop intent, a null intent or a failed
 * foreground start runs the callbacks of every session in the shared static activeStopCallbacks
 * set, and onDestroy does the same. The service stops itself whenever that set is empty after a
 * start command.
 */
package cn.zalleno.mapsdk.delivery;

import compat.ForegroundNotifier;

import support.AudioFocusHelper;

import app.delivery.ui.TrackingSession;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/** Foreground-service lifecycle wrapper around the active tracking sessions. */
public final class DeliveryLocationService extends Service {
    static final String ACTION_STOP = "zalleno.delivery.STOP_TRACKING";
    /**
     * Shared by the service and its callers, and iterated in insertion order, so sessions are
     * closed in the order they were added.
     */
    public static final LinkedHashSet<TrackingSession> activeStopCallbacks = new LinkedHashSet<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 1. 创建通知渠道并构造停止上报的 PendingIntent。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(AudioFocusHelper.createChannel());
        }
        PendingIntent stopIntent = PendingIntent.getService(
                this,
                4821,
                new Intent(this, DeliveryLocationService.class).setAction("zalleno.delivery.STOP_TRACKING"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // 2. 构造通知
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? AudioFocusHelper.newBuilder(this) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("配送位置更新中")
                .setContentText("正在为配送平台提供位置")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_pause, "停止位置上报", stopIntent
                ).build());
        // 3. 启动前台服务。
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundNotifier.startLocationForeground(this, builder.build());
            } else {
                startForeground(4821, builder.build());
            }
        } catch (RuntimeException ex) {
            // If entering the foreground throws, every session is closed and the service stops
            // without asking to be restarted.
            runStopCallbacks();
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent is handled the same way as the stop action.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            runStopCallbacks();
        }
        // 停止服务
        if (activeStopCallbacks.isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        runStopCallbacks();
        stopForeground(true);
        super.onDestroy();
    }

    public static void runStopCallbacks() {
        // Iterates over a copy so that close() or a stop action can change the set without
        // breaking the loop. Only stopAction failures are caught and logged, so one failing
        // callback does not keep later sessions from running theirs.
        for (TrackingSession trackingSession : new ArrayList<>(activeStopCallbacks)) {
            trackingSession.close();
            try {
                trackingSession.stopAction.run();
            } catch (RuntimeException ex) {
                Log.w("ZallenoDelivery", "Stop callback failed", ex);
            }
        }
    }
}
