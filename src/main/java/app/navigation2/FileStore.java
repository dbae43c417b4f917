/*
 * Saves and restores the interrupted-navigation file using AtomicFile for whole-file writes and
 * reads. save writes origin, destination, waypoints, mode, route JSON, cache flag and a wall-clock
 * timestamp. restoreSnapshot rebuilds a RouteRequest only when the saved destination matches the
 * given one. clearRoute deletes the same file.
 */
package app.navigation2;

import android.content.Context;
import android.util.AtomicFile;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.MarkerIcon;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** File persistence of the navigation service: whole files written atomically. */
public final class FileStore {
    public static void write(Context context, File file, byte[] bytes) throws IOException {
        // startWrite and finishWrite commit the whole file at once. On IOException, failWrite
        // discards the partial write, so the previous file contents remain and the exception is
        // rethrown.
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream out = atomic.startWrite();
        try {
            out.write(bytes);
            atomic.finishWrite(out);
        } catch (IOException e) {
            atomic.failWrite(out);
            throw e;
        }
    }

    public static byte[] read(Context context, File file) throws IOException {
        // AtomicFile reads the committed file, falling back to its backup if an earlier write was
        // interrupted.
        return new AtomicFile(file).readFully();
    }

    /** The interrupted navigation's file: origin, destination, waypoints, profile and route. */
    public static File interruptedFile(Context context) {
        // One fixed file in the app's files directory, so each save replaces the previous one.
        return new File(context.getFilesDir(), "interrupted-navigation.json");
    }

    public static void save(Context context, ZallenoLatLng origin, ZallenoLatLng destination, List waypoints, String mode,
                            ZallenoRoute route, boolean cacheEnabled) throws IOException, JSONException {
        JSONArray via = new JSONArray();
        if (waypoints != null) {
            // Each waypoint is cast to ZallenoLatLng, so any other element type throws
            // ClassCastException.
            for (Object point : waypoints) via.put(MarkerIcon.toJson((ZallenoLatLng) point));
        }
        // savedAt is wall-clock milliseconds, read back into RouteRequest.savedAtMillis.
        JSONObject json = new JSONObject().put("origin", MarkerIcon.toJson(origin)).put("destination", MarkerIcon.toJson(destination)).put("waypoints", via)
                .put("mode", mode).put("route", toRouteJson(route)).put("cacheEnabled", cacheEnabled).put("savedAt", System.currentTimeMillis());
        write(context, interruptedFile(context), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The saved request of an interrupted navigation to the same destination, with route as its
     * route, or null when none is saved or it cannot be read.
     */
    public static RouteRequest restoreSnapshot(NavigationForegroundService service, ZallenoLatLng origin, ZallenoLatLng destination, ZallenoRoute route) {
        File file = interruptedFile(service);
        // A null destination or a missing file returns null before any read.
        if (destination == null || !file.exists()) return null;
        try {
            JSONObject json = new JSONObject(new String(read(service, file), StandardCharsets.UTF_8));
            JSONObject saved = json.getJSONObject("destination");
            // The tolerance is 1e-6 degrees per axis. For example, a saved 31.2304001 against
            // 31.2304 differs by 1e-7 and matches, while 31.230402 differs by 2e-6 and returns
            // null.
            if (Math.abs(saved.getDouble("latitude") - destination.getLatitude()) > 1e-6
                    || Math.abs(saved.getDouble("longitude") - destination.getLongitude()) > 1e-6) return null;
            JSONObject from = json.getJSONObject("origin");
            JSONArray via = json.optJSONArray("waypoints");
            ArrayList<ZallenoLatLng> waypoints = new ArrayList<>();
            if (via != null) {
                for (int i = 0; i < via.length(); i++) {
                    JSONObject point = via.getJSONObject(i);
                    waypoints.add(new ZallenoLatLng(point.getDouble("latitude"), point.getDouble("longitude")));
                }
            }
            // The route argument is used, not the saved route JSON; origin and waypoints come from
            // the file. An absent mode gives null, and an absent savedAt gives 0.
            return new RouteRequest(route, new ZallenoLatLng(from.getDouble("latitude"), from.getDouble("longitude")), destination,
                    json.optString("mode", null), waypoints, json.optLong("savedAt"));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** Forgets the cached route of key/owner: the interrupted-navigation file goes. */
    public static void clearRoute(NavigationForegroundService service, String key, String owner) {
        // Whatever key and owner are, the one fixed file is deleted, and the delete result is not
        // checked.
        interruptedFile(service).delete();
    }

    public static JSONObject toRouteJson(ZallenoRoute route) throws JSONException {
        JSONArray path = new JSONArray();
        // Geometry is stored as [longitude, latitude] pairs, the same order Cue sends.
        for (ZallenoLatLng point : route.getGeometry()) path.put(new JSONArray().put(point.getLongitude()).put(point.getLatitude()));
        JSONArray maneuvers = new JSONArray();
        for (ZallenoRouteStep step : route.getSteps()) {
            // Only each step's geometry index and instruction are kept.
            maneuvers.put(new JSONObject().put("geometryIndex", step.getGeometryIndex()).put("instruction", step.getInstruction()));
        }
        return new JSONObject().put("path", path).put("maneuvers", maneuvers).put("distance", route.getDistanceMeters())
                .put("time", route.getDurationSeconds()).put("routingRevision", route.getRoutingRevision());
    }
}
