/*
 * Holds application-wide state for the runner demo, shared by its activities. At start it seeds
 * pickup and destination drafts, restores an order session and its pending payload from
 * SharedPreferences, and posts a key check to the main thread. Orders are created on a
 * single-thread executor. Starting and stopping tracking sets flags and builds a sequenced pending
 * payload, which is saved on every change. postJson is the shared HTTP helper for the tracking
 * service, and every change the screen should show goes through notifyStateChanged to the one
 * registered listener.
 */
package cn.zalleno.runnerdemo;

import app.delivery.ui.LocationClient;
import app.delivery.ui.NamedThreadFactory;
import app.location.LocationFix;
import app.location.SessionTask;
import app.maps.support.SdkUtils;
import app.tracking.DispatchAdapter;
import app.ui.MainActivityAction;
import app.util.task.TaskDispatcher;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class RunnerApp extends Application {
    public static final int RESERVED = 0;
    private static final String TRACK_API = "https://maps.example/delivery-test-api";
    private static final String LIVE_PAGE = "https://maps.example/h5-test/delivery/?view=order#live=";
    /**
     * Age limit for a fix, in milliseconds (24 hours); older fixes are left out of the payload.
     */
    private static final long FRESH_LIMIT = 86_400_000;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so order tasks run one at a time in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(14));
    public LocationClient locationTracker; public SharedPreferences prefs; public MainActivityAction stateListener;
    /**
     * session holds the current order and pendingPayload the last payload built for it; the flags
     * block createOrder and startTracking while work is in progress.
     */
    public JSONObject session; public JSONObject pendingPayload; public boolean creatingOrder, tracking, completed, requestActive;
    /**
     * sequence numbers each payload and is saved to prefs; orderCounter numbers the createOrder
     * calls.
     */
    public String statusMessage = "地图选好取货点和送货点，再创建订单。", errorMessage = ""; public LocationFix lastFix; public long sequence, orderCounter, lastUpdateTime, lastSyncTime;
    public String phase = "pickup", sdkLanguage;
    public final TaskDispatcher keyCheckTask = new TaskDispatcher(14, this);

    @Override public final void onCreate() {
        super.onCreate(); locationTracker = new LocationClient(this); prefs = getSharedPreferences("runner-test", MODE_PRIVATE);
        sdkLanguage = prefs.getString("sdkLanguage", "zh-CN");
        // Drafts are seeded only when loadDraft returns null, which covers both a missing draft
        // and an unreadable one, so the user's edits survive restarts.
        if (loadDraft("pickup") == null) saveDraft("pickup", 21.67623, 100.02228, "示例取货点（可修改）");
        if (loadDraft("destination") == null) saveDraft("destination", 21.67750, 100.02400, "示例送货点（可修改）");
        statusMessage = "已提供示例取送点，可直接创建隔离实测单；也可在地图修改。定位须由你主动开启。";
        try { String saved = prefs.getString("session", null); if (saved != null) session = new JSONObject(saved);
            sequence = prefs.getLong("sequence", 0); completed = prefs.getBoolean("completed", false);
            String pending = prefs.getString("pending", null);
            if (pending != null) { pendingPayload = new JSONObject(pending);
                // A payload saved while running is marked paused, because tracking starts out
                // false in a new process; the change is saved back at once.
                if ("running".equals(pendingPayload.optString("status"))) pendingPayload.put("status", "paused"); savePending(); }
            // Phase comes from prefs first, then from the session, and falls back to "delivery".
            if (session != null) { phase = prefs.getString("phase", session.optString("phase", "delivery"));
                statusMessage = "已恢复订单。点击开始后恢复定位；扫码可查看最新位置。"; } }
        catch (Exception exception) { session = null; pendingPayload = null; statusMessage = "请重新创建实测单。"; }
        String apiKey = SdkUtils.readMetaDataString(this, "cn.zalleno.maps.API_KEY", "");
        // Only check a key that is not blank and not a YOUR_ placeholder
        int length = apiKey.length();
        // The loop only looks for the first non-whitespace code point and then breaks. A blank key
        // ends the loop without posting; any other key posts keyCheckTask once unless it starts
        // with YOUR_.
        for (int index = 0; index < length; ) {
            int codePoint = apiKey.codePointAt(index);
            if (Character.isWhitespace(codePoint)) { index += Character.charCount(codePoint); continue; }
            if (!apiKey.startsWith("YOUR_")) mainHandler.post(keyCheckTask);
            break;
        }
    }

    public final void createOrder(JSONObject pickup, JSONObject dropoff) {
        // Refuses while tracking, while an order is being created or while a request is active,
        // and needs both points; each refusal updates the status and notifies the listener.
        if (tracking || creatingOrder || requestActive) { statusMessage = "请先暂停并等待当前请求结束，再创建新实测单。"; notifyStateChanged(); return; }
        if (pickup == null || dropoff == null) { statusMessage = "请先在地图上确认两个地点。"; notifyStateChanged(); return; }
        creatingOrder = true; statusMessage = "正在创建订单…"; notifyStateChanged();
        // The counter is raised before the task is queued, so each SessionTask gets its own index,
        // starting at 1 for the first order.
        long index = ++orderCounter;
        executor.execute(new SessionTask(this, pickup, dropoff, index));
    }

    public final void savePending() {
        // A null payload is written as null, which SharedPreferences treats as removing the key.
        prefs.edit().putLong("sequence", sequence).putString("pending", pendingPayload == null ? null : pendingPayload.toString()).apply();
    }

    public final void updatePendingPayload(String status) {
        if (session == null) return;
        // Each payload takes the next sequence number even when it has no fix, so the saved
        // sequence only grows.
        try { JSONObject payload = new JSONObject().put("sequence", ++sequence).put("status", status).put("phase", phase);
            // A rider position is added only for a fix younger than FRESH_LIMIT. Accuracy is
            // floored at 0.01, so a reported 0 becomes 0.01, and speed is JSON null when the fix
            // has none.
            if (lastFix != null && System.currentTimeMillis() - lastFix.timeMillis < FRESH_LIMIT) {
                  payload.put("rider", toCoordinateJson(lastFix.latitude, lastFix.longitude)
                          .put("measuredAt", lastFix.timeMillis).put("accuracyMeters", Math.max(0.01, lastFix.accuracy)));
                  payload.put("speedMetersPerSecond", lastFix.hasSpeed ? lastFix.speed : JSONObject.NULL); }
            pendingPayload = payload; savePending(); }
        catch (JSONException exception) { statusMessage = "位置数据生成失败"; }
    }

    public final void finishTracking(boolean complete) {
        // The completed flag is saved before the final payload is built, so after a restart the
        // order still reads as finished.
        if (session == null) return; tracking = false; locationTracker.stopTracking();
        if (complete) { completed = true; prefs.edit().putBoolean("completed", true).apply(); }
        updatePendingPayload(complete ? "completed" : "paused");
        statusMessage = complete ? "定位已结束，正在同步结束状态。" : "定位已暂停，正在同步暂停状态。";
        notifyStateChanged();
    }

    public static JSONObject postJson(String path, JSONObject payload, String writeToken) throws IOException, JSONException {
        URL url = new URL(TRACK_API + path); HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connect and read timeouts are eight seconds each. Redirects are not followed, so a 3xx
        // response comes back as a failed status.
        connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST"); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (writeToken != null) connection.setRequestProperty("X-Write-Token", writeToken); connection.setDoOutput(true);
        // Fixed-length streaming sends exactly the UTF-8 byte count of the body.
        try { byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8); connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            // Bodies of non-2xx responses are read from the error stream, so the server's message
            // can be reported.
            int status = connection.getResponseCode(); InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (input != null) try (InputStream source = input) { byte[] buffer = new byte[4096]; int count;
                // Reading throws an IOException once the body would exceed 65536 bytes; a body of
                // exactly 65536 bytes is still accepted.
                while ((count = source.read(buffer)) != -1) { if (bytes.size() + count > 65536) throw new IOException("响应过大"); bytes.write(buffer, 0, count); } }
            // The body must be JSON even for errors. A failed status throws with the body's
            // "message", or with text such as "HTTP 500" when there is none.
            JSONObject result = new JSONObject(bytes.toString("UTF-8")); if (status < 200 || status >= 300) throw new IOException(result.optString("message", "HTTP " + status)); return result;
        } finally { connection.disconnect(); }
    }

    public final void startTracking(Activity activity) {
        // A missing expiresAt reads as 0 through optLong, so the session counts as expired.
        if (session == null || completed || session.optLong("expiresAt") <= System.currentTimeMillis()) { statusMessage = session == null || completed ? "请先创建新的实测单。" : "实测单已过期，请创建新的实测单。"; notifyStateChanged(); return; }
        // tracking is set before the tracker starts. If startTracking throws, the flag is reset
        // and the tracker stopped, so no half-started tracking is left behind.
        if (tracking) return; tracking = true; statusMessage = "正在等待实际定位；可返回桌面继续跑动。"; try { locationTracker.startTracking(activity, new DispatchAdapter(16, this)); updatePendingPayload("running"); }
        catch (RuntimeException exception) { tracking = false; locationTracker.stopTracking(); statusMessage = "定位启动失败：" + exception.getMessage(); }
        notifyStateChanged();
    }

    /**
     * Every coordinate the app sends or stores is tagged WGS84.
     */
    public static JSONObject toCoordinateJson(double latitude, double longitude) throws JSONException {
        return new JSONObject().put("latitude", latitude).put("longitude", longitude).put("coordinateSystem", "WGS84");
    }

    public final JSONObject loadDraft(String type) {
        // Draft JSON that fails to parse counts as no draft.
        try { String text = prefs.getString("draft-" + type, null); return text == null ? null : new JSONObject(text); }
        catch (JSONException exception) { return null; }
    }

    public final void saveDraft(String type, double latitude, double longitude, String name) {
        // A JSONException, for example from a NaN or infinite coordinate, is rethrown as an
        // unchecked exception.
        try { prefs.edit().putString("draft-" + type, toCoordinateJson(latitude, longitude).put("name", name).toString()).apply(); }
        catch (JSONException exception) { throw new IllegalArgumentException(exception); }
    }

    /**
     * Without a session, only the base page is returned.
     */
    public final String buildLiveUrl() { return LIVE_PAGE + (session == null ? "" : session.optString("readCode")); }

    /**
     * Only one listener is kept; when none is set, changes are not reported.
     */
    public final void notifyStateChanged() { if (stateListener != null) stateListener.run(); }

}
