package app.delivery.ui;

import app.util.task.TaskDispatcher;

import cn.zalleno.runnerdemo.RunnerApp;

import org.json.JSONObject;

/**
 * Applies the outcome of a tracking-service call to RunnerApp on the main thread, chosen by kind:
 * 7 a created session, 8 a failed order creation, 9 a failed position upload (owner is the upload
 * loop's TaskDispatcher). A result whose token is no longer the app's orderCounter is stale and
 * changes nothing but the flag of its own request.
 */
public final class TrackingResultTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final long token;
    public final Object result;

    public TrackingResultTask(Object owner, long token, Object result, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.token = token;
        this.result = result;
    }

    @Override
    public final void run() {
        RunnerApp app = (RunnerApp) (kind == 9 ? ((TaskDispatcher) owner).target : owner);
        boolean current = token == app.orderCounter;
        switch (kind) {
            case 7:
                app.creatingOrder = false;
                if (!current) return;
                JSONObject session = (JSONObject) result;
                app.session = session; app.completed = false; app.sequence = 0; app.pendingPayload = null;
                app.lastUpdateTime = 0; app.phase = session.optString("phase", "pickup");
                app.prefs.edit().putString("session", session.toString()).putBoolean("completed", false)
                        .putString("phase", app.phase).apply();
                app.savePending();
                app.statusMessage = "订单已创建，扫码可查看位置；点击开始后上传定位。"; app.errorMessage = "";
                break;
            case 8:
                app.creatingOrder = false;
                if (!current) return;
                app.statusMessage = "创建订单失败：" + ((Exception) result).getMessage();
                break;
            default:
                if (!current) return;
                app.requestActive = false;
                app.errorMessage = "位置上传失败：" + ((Exception) result).getMessage();
                break;
        }
        app.notifyStateChanged();
    }
}
