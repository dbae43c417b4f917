/*
 * Uploads one rider position and applies the server reply in two steps. Mode 0 posts the payload
 * to the session's positions endpoint with the write token. It then posts a mode 1 task carrying
 * the reply to the app's main handler, or a TrackingResultTask with code 9 on any exception. Mode
 * 1 applies the reply only if its timestamp still equals orderCounter.
 */
package app.ui;

import app.delivery.ui.TrackingResultTask;
import app.util.task.TaskDispatcher;

import cn.zalleno.runnerdemo.RunnerApp;

import org.json.JSONObject;

public final class PositionUploadTask implements Runnable {
    public final int mode;
    public final TaskDispatcher owner;
    public final long timestamp;
    public final JSONObject positionData;
    public final JSONObject order;

    /**
     * The argument order picks the mode. This constructor builds the reply-applying step, where
     * positionData holds the server response.
     */
    public PositionUploadTask(TaskDispatcher owner, long timestamp, JSONObject writeTokenData, JSONObject payload) {
        mode = 1;
        this.owner = owner;
        this.timestamp = timestamp;
        positionData = writeTokenData;
        order = payload;
    }

    /**
     * Builds the upload step; positionData must hold orderId and writeToken.
     */
    public PositionUploadTask(TaskDispatcher owner, JSONObject writeTokenData, JSONObject payload, long timestamp) {
        mode = 0;
        this.owner = owner;
        positionData = writeTokenData;
        order = payload;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Upload the position, then post the result back to the main thread
                JSONObject writeTokenData = positionData;
                JSONObject payload = order;
                long timestamp = this.timestamp;
                TaskDispatcher dispatcher = owner;
                RunnerApp app = (RunnerApp) dispatcher.target;
                try {
                    JSONObject response = RunnerApp.postJson(
                            "/v1/sessions/" + writeTokenData.getString("orderId") + "/positions",
                            payload,
                            writeTokenData.getString("writeToken"));
                    // The same timestamp and payload travel with the reply, so mode 1 can check
                    // that the reply is current and match the pending payload.
                    app.mainHandler.post(new PositionUploadTask(dispatcher, timestamp, response, payload));
                } catch (Exception ex) {
                    // Any failure, including a missing orderId or writeToken, is posted as TrackingResultTask
                    // code 9.
                    app.mainHandler.post(new TrackingResultTask(dispatcher, timestamp, ex, 9));
                }
                return;
            }
            default: {
                // Apply the upload result only if it still belongs to the current request
                RunnerApp app = (RunnerApp) owner.target;
                long counter = app.orderCounter;
                // A reply whose timestamp differs from orderCounter is dropped without changing
                // any state.
                if (timestamp != counter) return;
                app.requestActive = false;
                // optLong gives 0 when receivedAt is missing.
                app.lastUpdateTime = positionData.optLong("receivedAt");
                JSONObject rider = order.optJSONObject("rider");
                if (rider != null) rider.optLong("measuredAt");
                app.errorMessage = "";
                // Identity check: only this exact payload object is cleared and the cleared state
                // saved; any other pending payload is kept.
                if (app.pendingPayload == order) {
                    app.pendingPayload = null;
                    app.savePending();
                }
                app.notifyStateChanged();
            }
        }
    }
}
