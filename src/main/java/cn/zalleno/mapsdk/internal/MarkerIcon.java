/*
 * Each constructor sets kind and fills one or two of the untyped Object fields, and every other
 * method reads exactly one of those fields: calculateRoute reads client, the ContentRequest
 * methods read delegate, and the GuidanceTracker callbacks read target. So a method only works on
 * an instance built for the matching role. Route planning runs the HTTP call on its own thread and
 * waits on it with a bounded get, turning every failure into an IllegalStateException. The two
 * static helpers convert between route points, number lists and JSON.
 */
package cn.zalleno.mapsdk.internal;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import app.content.ContentRequest;
import app.content.ContentRequestBuilder;
import app.content.ContentRequestSpec;
import app.location.LocationError;
import app.maps.support.CoordinateSystem;
import app.maps.support.HttpClient;
import app.navigation.GuidanceTracker;
import app.navigation.ProgressSnapshot;
import app.navigation2.NavigationClient;
import app.navigation2.OfflineRouteClient;
import app.navigation2.RouteRequest;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class for several roles, each filling only its own fields: the online route planner
 * (client), a coordinate-system holder or bitmap icon or location-error name (value), the map-load
 * listener of a MapContainerView (kind 15: view and container), the navigation listener of a
 * NavigationClient (kind 22: target), an input-content wrapper (kind 5: delegate), a content
 * request builder (a ClipData and its source), and a task backend (kind 1: executor).
 */
public final class MarkerIcon implements ContentRequest, GuidanceTracker {
    public final int kind;
    public Object value;
    public Object client;
    public Object view;
    public Object container;
    public Object target;
    public Object delegate;
    public Object executor;

    /**
     * Only kinds 1, 5 and 15 have their own field; every other kind, 22 among them, stores the
     * argument in target.
     */
    public MarkerIcon(int kind, Object target) {
        this.kind = kind;
        switch (kind) {
            case 1:
                this.executor = target;
                break;
            case 5:
                this.delegate = target;
                break;
            case 15:
                this.view = target;
                // Both fields hold the same object.
                this.container = target;
                break;
            default:
                this.target = target;
                break;
        }
    }

    public MarkerIcon(HttpClient client) {
        this.kind = 0;
        this.client = client;
    }

    public MarkerIcon(CoordinateSystem system) {
        this.kind = 2;
        this.value = system;
    }

    public MarkerIcon(Bitmap bitmap) {
        this.kind = 3;
        this.value = bitmap;
    }

    public MarkerIcon(ClipData clip, int source) {
        this.kind = 4;
        ContentRequestBuilder builder = new ContentRequestBuilder();
        builder.clip = clip;
        builder.source = source;
        // The builder goes into delegate, the field the three ContentRequest methods forward to,
        // so kind 4 is used the same way as kind 5.
        this.delegate = builder;
    }

    /** Location error code (1 permission … 7 accuracy) to its LocationError, in value. */
    public static MarkerIcon forLocationError(int code) {
        LocationError[] errors = LocationError.values();
        // Kind 6 with a null target is used only to get an instance; the result lives in value.
        MarkerIcon icon = new MarkerIcon(6, null);
        // Codes start at 1, so a code maps to errors[code - 1]. A code of 0, a negative code, or a
        // code of errors.length or more gives UNKNOWN.
        icon.value = code >= 1 && code < errors.length ? errors[code - 1] : LocationError.UNKNOWN;
        return icon;
    }

    /**
     * Plans a driving route on the map service (POST navigation/driving) within timeoutMillis.
     * Failures are raised as IllegalStateException with the cause kept, so callers can tell
     * retryable network failures from refusals.
     */
    public ZallenoRoute calculateRoute(ZallenoLatLng start, ZallenoLatLng end, Float heading, String policy,
            Long entranceRoadId, long timeoutMillis) {
        HttpClient api = (HttpClient) client;
        OfflineRouteClient request = new OfflineRouteClient(this, start, end, policy, heading, entranceRoadId);
        // The request runs on a new thread for each call, so the caller can bound its wait with
        // get(timeout) and is not blocked by a stalled connection.
        FutureTask<Object> task = new FutureTask<>(() -> api.execute(request));
        new Thread(task, "route-request").start();
        try {
            return (ZallenoRoute) task.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker thread so it can stop early. The cause is an
            // InterruptedIOException so callers see a network-style timeout.
            task.cancel(true);
            throw new IllegalStateException("路线规划超时", new InterruptedIOException("Route request timed out"));
        } catch (InterruptedException e) {
            task.cancel(true);
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // before rethrowing.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("路线规划已取消", e);
        } catch (ExecutionException e) {
            // The ExecutionException wrapper is dropped, so callers get the message and type of
            // the exception that api.execute threw.
            Throwable cause = e.getCause();
            throw new IllegalStateException(cause.getMessage(), cause);
        }
    }

    public static JSONObject toJson(ZallenoLatLng point) throws JSONException {
        return new JSONObject().put("latitude", point.getLatitude()).put("longitude", point.getLongitude());
    }

    public static List<Double> toDoubleList(JSONArray array) throws JSONException {
        ArrayList<Double> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // getDouble throws for a non-numeric element, so one bad entry fails the whole
            // conversion.
            list.add(array.getDouble(i));
        }
        return list;
    }

    /**
     * This and the next two methods need delegate, which only kinds 4 and 5 set.
     */
    @Override
    public void setLinkUri(Uri uri) {
        ((ContentRequest) delegate).setLinkUri(uri);
    }

    @Override
    public void setExtras(Bundle extras) {
        ((ContentRequest) delegate).setExtras(extras);
    }

    @Override
    public ContentRequestSpec build() {
        return ((ContentRequest) delegate).build();
    }

    /** Kind 22: the navigator's listener, forwarding to whatever listener the client has now. */
    private GuidanceTracker clientListener() { return ((NavigationClient) target).listener; }
    /**
     * Each callback reads the client's listener again on every call, so a listener replaced on the
     * NavigationClient takes effect at once. While that listener is null, any callback throws
     * NullPointerException.
     */
    @Override public void onRouteChanged(ZallenoRoute route) { clientListener().onRouteChanged(route); }
    @Override public void onArrival(RouteRequest request) { clientListener().onArrival(request); }
    @Override public void onStateUpdate(NavigationState state) { clientListener().onStateUpdate(state); }
    @Override public void onRequestEvent(String event, String fallback, int errorCode, String messageKey, GeoPoint argument, Double distanceMeters, Map detail) {
        clientListener().onRequestEvent(event, fallback, errorCode, messageKey, argument, distanceMeters, detail);
    }
    @Override public void onUnsupported(String event, String fallback, int errorCode, Map detail) { clientListener().onUnsupported(event, fallback, errorCode, detail); }
    @Override public void onRerouteStarted() { clientListener().onRerouteStarted(); }
    @Override public void onProgressSample(ZallenoLocationSample rawFix, RoadSnap matchResult, ProgressSnapshot snapshot) { clientListener().onProgressSample(rawFix, matchResult, snapshot); }
    @Override public void showStatus(String message) { clientListener().showStatus(message); }
    @Override public void onRerouteFailed(String reason) { clientListener().onRerouteFailed(reason); }
    @Override public void onProgressUpdate(ProgressSnapshot snapshot) { clientListener().onProgressUpdate(snapshot); }
}
