/*
 * Packs deferred work into a target, a token and two untyped arguments whose meaning depends on
 * the mode, and run casts them back. The general constructor takes any mode, while the RunnerApp
 * constructor fixes mode 3. Any mode other than 0, 1 or 2 takes the session-creation branch.
 */
package app.location;

import android.os.Handler;

import app.delivery.ui.TrackingResultTask;
import app.map.EmptyRunnable;
import java.util.function.Consumer;
import app.map.ForwardingConsumer;
import app.map.VersionedExecutor;
import app.tasks.DispatchTask;

import cn.zalleno.runnerdemo.RunnerApp;

import org.json.JSONObject;

/**
 * Runnable with several modes: 0 delivers a fix to a tracker, 1 and 2 pass a result or an error
 * to a versioned executor, and 3 creates a session on the server and posts the outcome to the
 * main handler.
 */
public final class SessionTask implements Runnable {
	public final int mode;
	public final long token;
	public final Object arg1, arg2;
	public final Object target;

    @Override
	public final void run() {
		switch (mode) {
			case 0: {
				LocationTracker manager = (LocationTracker)target;
                // The fix is delivered only if the tracker is started, not destroyed and still on
                // the captured session.
                if (manager.destroyed || !manager.started || manager.sessionId != token) {
					break;
				}
				manager.deliver(token, (LocationFix)arg1, (LocationRequest)arg2);
				break;
			}
			case 1: {
				VersionedExecutor cache = (VersionedExecutor)target;
				Consumer consumer = (Consumer)arg1;
				// runIfCurrent gets the token plus two DispatchTasks: one for the consumer with
				// arg2, one for the executor itself.
				cache.runIfCurrent(token, new DispatchTask(consumer, 3, arg2), new DispatchTask(cache, 4, arg2));
				break;
			}
			case 2: {
				VersionedExecutor cache = (VersionedExecutor)target;
				Exception error = (Exception)arg2;
				Consumer consumer = (Consumer)arg1;
				// For an error, EmptyRunnable fills the second task slot.
				cache.runIfCurrent(token, new DispatchTask(consumer, 5, error), new EmptyRunnable());
				break;
			}
			default: {
				JSONObject route = (JSONObject)arg1;
				JSONObject payload = (JSONObject)arg2;
				long requestToken = token;
				RunnerApp app = (RunnerApp)target;
				Handler handler = app.mainHandler;
				// A missing or non-numeric field throws JSONException inside the try, so it is
				// reported like a failed request.
				try {
					handler.post(new TrackingResultTask(app, requestToken, RunnerApp.postJson("/v1/sessions",
						new JSONObject()
						.put("merchant", RunnerApp.toCoordinateJson(route.getDouble("latitude"), route.getDouble("longitude")))
						.put("merchantName", route.getString("name"))
						.put("destination", RunnerApp.toCoordinateJson(payload.getDouble("latitude"), payload.getDouble("longitude")))
						.put("destinationName", payload.getString("name")), null), 7));
				} catch (Exception ex) {
					// Any exception is posted to the main handler as a mode 8 result with the same
					// token. Success is posted as mode 7.
					handler.post(new TrackingResultTask(app, requestToken, ex, 8));
				}
			}
		}
	}

    public SessionTask(RunnerApp app, JSONObject route, JSONObject payload, long token) {
        this.mode = 3;
        target = app;
        arg1 = route;
        arg2 = payload;
        this.token = token;
    }

    public SessionTask(Object target, long token, Object arg1, Object arg2, int mode) {
        this.mode = mode;
        this.target = target;
        this.token = token;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }
}
