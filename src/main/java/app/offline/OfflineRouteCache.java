/*
 * Builds and reads an on-device cache of data along a planned route. The six-argument constructor
 * samples the route geometry into a set of grid tiles and derives hashed cache directories. In
 * mode 2 the tiles are corridor map squares, which downloadCorridorMaps fetches and findCachedTile
 * reads back. Otherwise they are routing-graph tiles, which cacheRouteGraphs fetches and
 * buildGraph assembles into a routing engine. Stored files carry a cachedAt timestamp and version
 * fields, and the readers reject files that are too old, too large or that don't match the
 * instance. The fields are typed Object and hold different kinds of value depending on the
 * constructor, so an instance works only with the methods that match how it was built.
 */
package app.offline;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;
import cn.zalleno.mapsdk.internal.LastModifiedExtractor;
import cn.zalleno.mapsdk.internal.RoadEdge;
import cn.zalleno.mapsdk.internal.RouteUtils;
import cn.zalleno.mapsdk.internal.TurnLink;

import app.maps.support.ApiException;
import app.maps.support.CoordinateSystem;
import app.maps.support.HttpClient;
import app.delivery.ui.Strings;
import app.delivery.ui.RequestTask;
import callbacks.NavigationCallbacks;
import app.navigation2.CacheDirFilter;
import app.navigation2.FileStore;
import app.navigation2.RouteReporter;
import app.navigation2.TileFetchCallable;
import app.navigation2.TileKey;
import app.routing.RouteEngine;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineRouteCache {
    /**
     * Holds window layout parameters, the server URL string or the shared graph-tile directory,
     * depending on which constructor ran; each method casts it to the type it expects.
     */
    public final Object location;
    /**
     * Holds a Rect, the dataset name (mode 2) or the dataset version (other modes); validateGraph
     * compares it against a payload's datasetVersion.
     */
    public final Object dataset;
    /**
     * Holds an int pair, the dataset version (mode 2) or the routing revision, which may be empty;
     * readTileFile and validateGraph cast it to String.
     */
    public final Serializable version;
    /**
     * Holds an int pair, a list of TileKey (mode 2) or a list of int[] {x, y} tile indexes in
     * first-seen order along the route.
     */
    public final Object tiles;
    public final Context context;
    /**
     * Holds the inflated view, or the parent cache directory whose total size caps downloads.
     */
    public final Object root;
    /**
     * Holds a TextView, or the route-specific directory named by a hash that includes the route
     * geometry.
     */
    public final Object content;

    /**
     * Prepares layout parameters for a window with an inflated view; it sets no cache directories,
     * so the cache methods cannot be used on an instance built this way.
     */
    public OfflineRouteCache(Context context) {
        location = new WindowManager.LayoutParams();
        dataset = new Rect();
        version = new int[2];
        tiles = new int[2];
        this.context = context;
        root = LayoutInflater.from(context).inflate(2131427355, null);
        content = (TextView) ((View) root).findViewById(2131230830);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) location;
        params.setTitle(OfflineRouteCache.class.getSimpleName());
        params.packageName = context.getPackageName();
        params.type = 1002;
        params.width = -2;
        params.height = -2;
        params.format = -3;
        params.windowAnimations = 2131558404;
        params.flags = 24;
    }

    /**
     * Decides from the cause chain whether a failure is worth retrying; a null throwable yields
     * false.
     */
    public static boolean isRetryable(Throwable throwable) {
        // An interrupted thread is never retried, so a paused download stays paused.
        if (Thread.currentThread().isInterrupted()) return false;
        boolean sawIoFailure = false;
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            // The first ApiException found in the chain decides the result, even when an outer
            // IOException wraps it.
            if (current instanceof ApiException e) {
                String code = e.errorCode;
                if ("DATASET_VERSION_DENIED".equals(code) || "DATASET_VERSION_NOT_FOUND".equals(code))
                    return true;
                // Code 2001 is retried; code 2005 is retried only for status 429 or 500 and above,
                // so 503 retries and 404 does not.
                return switch (e.code) {
                    case 2001 -> true;
                    case 2005 -> e.statusCode >= 500 || e.statusCode == 429;
                    default -> false;
                };
            }
            // I/O failures are retryable unless a deeper API error says otherwise
            if (current instanceof IOException) sawIoFailure = true;
        }
        // Reached only when no ApiException appears; the result is true if any link in the chain
        // was an IOException.
        return sawIoFailure;
    }

    /**
     * Appends the objects from source whose key is not yet in ids; ids is shared across calls, so
     * the first copy seen wins across all quadrants.
     */
    public static void appendUnique(
            JSONArray target, JSONArray source, HashSet<String> ids, boolean includeGeometry) throws JSONException {
        for (int i = 0; i < source.length(); i++) {
            JSONObject object = source.getJSONObject(i);
            // Roads are keyed by id plus the JSON of their points, so two road parts with id 7 but
            // different geometry are both kept; other kinds are keyed by id alone.
            String key = object.get("id").toString() + (includeGeometry ? object.getJSONArray("points").toString() : "");
            if (ids.add(key)) target.put(object);
        }
    }

    /**
     * Fetches one bounding box [minLng, minLat, maxLng, maxLat] and, when the server marks the
     * reply truncated, recursively splits the box into quadrants.
     */
    public static JSONObject fetchRegion(RequestTask task, double[] bounds, int depth)
            throws ApiException, IOException, InterruptedException, JSONException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("\u4e0b\u8f7d\u5df2\u6682\u505c");
        // The task carries this cache as its first value and the HTTP client as its second.
        OfflineRouteCache router = (OfflineRouteCache) task.first;
        HttpClient reader = (HttpClient) task.second;
        JSONObject region = (JSONObject) reader.execute(
                new TileFetchCallable(router, bounds, reader));
        if (!region.optBoolean("truncated")) return region;
        // Splitting stops at depth 4: a 0.01-degree tile reaches 0.000625-degree boxes, at most
        // 256 of them, after 1 + 4 + 16 + 64 + 256 = 341 requests.
        if (depth >= 4)
            throw new IOException("\u90e8\u5206\u533a\u57df\u6570\u636e\u8fc7\u5bc6\uff0c\u6cbf\u7ebf\u5730\u56fe\u672a\u5b8c\u6574\u4e0b\u8f7d");
        // Truncated response: split the box into quadrants and merge their results
        double midLng = (bounds[0] + bounds[2]) / 2, midLat = (bounds[1] + bounds[3]) / 2;
        // The merge is stored as not truncated, which readTileFile requires before it accepts a
        // cached file.
        JSONObject merged = new JSONObject()
                .put("roads", new JSONArray())
                .put("pois", new JSONArray())
                .put("buildings", new JSONArray())
                .put("datasetVersion", region.getString("datasetVersion"))
                .put("truncated", false);
        HashSet<String> roadIds = new HashSet<>(), poiIds = new HashSet<>(), buildingIds = new HashSet<>();
        for (double[] child : new double[][] {
                {bounds[0], bounds[1], midLng, midLat},
                {midLng, bounds[1], bounds[2], midLat},
                {bounds[0], midLat, midLng, bounds[3]},
                {midLng, midLat, bounds[2], bounds[3]}
        }) {
            JSONObject part = fetchRegion(task, child, depth + 1);
            // Every quadrant must report the same dataset version as the parent, so a merge never
            // mixes data from two versions.
            if (!region.getString("datasetVersion").equals(part.getString("datasetVersion")))
                throw new IOException("\u5730\u56fe\u7248\u672c\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u89c4\u5212");
            appendUnique(merged.getJSONArray("roads"), part.getJSONArray("roads"), roadIds, true);
            appendUnique(merged.getJSONArray("pois"), part.getJSONArray("pois"), poiIds, false);
            appendUnique(merged.getJSONArray("buildings"), part.getJSONArray("buildings"),
                    buildingIds, false);
            // Overwritten on each pass, so the fourth quadrant's attributions (upper longitude and
            // upper latitude half) remain.
            merged.put("attributions", part.optJSONArray("attributions"));
        }
        return merged;
    }

    /**
     * Mode 2 prepares corridor map tiles on a 0.01-degree grid; any other mode prepares
     * routing-graph tiles on a 0.025-degree grid.
     */
    public OfflineRouteCache(Context context, String serverUrl, String dataset, String datasetVersion,
                      ZallenoRoute route, int mode) throws NoSuchAlgorithmException {
        switch (mode) {
            case 2: {
                this.context = context;
                // Trailing slashes are stripped, so a server URL written with or without a final
                // slash maps to the same cache key.
                this.location = serverUrl.replaceAll("/+$", "");
                this.dataset = dataset;
                Objects.requireNonNull(datasetVersion);
                this.version = datasetVersion;
                // Keyed by TileKey.key(), which removes repeats while keeping the tiles in route
                // order.
                LinkedHashMap<String, TileKey> requested = new LinkedHashMap<>();
                List<ZallenoLatLng> geometry = route.getGeometry();
                // Sample each segment and collect the map tiles around the route
                for (int i = 1; i < geometry.size(); i++) {
                    ZallenoLatLng start = geometry.get(i - 1), end = geometry.get(i);
                    // Samples are the segment's haversine distance divided by 200, rounded up: 450
                    // gives 3 samples, visited at fractions 0, 1/3, 2/3 and 1; a zero-length
                    // segment still gets one sample.
                    int samples = Math.max(1, (int) Math.ceil(RouteUtils.haversineDistance(start, end) / 200.0));
                    if (samples > 100000)
                        throw new IllegalArgumentException("\u8def\u7ebf\u8fc7\u957f");
                    for (int sample = 0; sample <= samples; sample++) {
                        double fraction = (double) sample / samples;
                        double latitude = Strings.computeBearingOffset(start, end.getLatitude(), fraction,
                                start.getLatitude());
                        double longitude = (end.getLongitude() - start.getLongitude()) * fraction
                                + start.getLongitude();
                        // The longitude radius is the latitude radius divided by cos(latitude),
                        // floored at 0.1 so that it grows at most tenfold; at 60 degrees it
                        // doubles.
                        double longitudeRadius = 0.0019785062277980123 / Math.max(0.1,
                                Math.cos(Math.toRadians(latitude)));
                        // Floor, unlike an int cast, maps -0.005 to index -1. Example: longitude
                        // 116.405 spans (116.405 ± 0.00198) / 0.01 = 11640.30 to 11640.70, so only
                        // column 11640.
                        int minX = (int) Math.floor((longitude - longitudeRadius) / 0.01);
                        int maxX = (int) Math.floor((longitude + longitudeRadius) / 0.01);
                        int minY = (int) Math.floor((latitude - 0.0019785062277980123) / 0.01);
                        int maxY = (int) Math.floor((latitude + 0.0019785062277980123) / 0.01);
                        for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) {
                            // Indexes beyond ±180 longitude or ±90 latitude (18000 and 9000
                            // hundredths) are skipped silently here, while the other mode throws.
                            if (x >= -18000 && x < 18000 && y >= -9000 && y < 9000) {
                                TileKey key = new TileKey(x, y);
                                requested.put(key.key(), key);
                                // More than 512 distinct tiles aborts the whole request.
                                if (requested.size() > 512)
                                    throw new IllegalArgumentException("\u8def\u7ebf\u6cbf\u7ebf\u5730\u56fe\u8d85\u8fc7\u5355\u6b21\u4e0b\u8f7d\u8303\u56f4\uff0c\u8bf7\u5206\u6bb5\u89c4\u5212");
                            }
                        }
                    }
                }
                tiles = new ArrayList<>(requested.values());
                root = new File(context.getFilesDir(), "route-corridors");
                // The directory name is the SHA-256 of the server, dataset, version and geometry
                // hash, joined by newlines, so replanning the same route reuses the directory.
                content = new File((File) root, sha256Text((String) this.location + "\n" + dataset + "\n"
                        + datasetVersion + "\n" + geometryKey(route)));
                return;
            }
            default: {
                this.context = context;
                // Here dataset holds the dataset version and version holds the routing revision;
                // cacheRouteGraphs sends both values and validateGraph checks them.
                this.dataset = datasetVersion;
                this.version = route.getRoutingRevision();
                LinkedHashMap<String, int[]> requested = new LinkedHashMap<>();
                List<ZallenoLatLng> geometry = route.getGeometry();
                // Sample each segment and collect the routing tiles around the route
                for (int i = 1; i < geometry.size(); i++) {
                    ZallenoLatLng start = geometry.get(i - 1), end = geometry.get(i);
                    // One sample per 1000 distance units rounded up, capped at 10000 per segment;
                    // positions are interpolated linearly below.
                    int samples = Math.max(1, (int) Math.ceil(RouteUtils.haversineDistance(start, end) / 1_000.0));
                    if (samples > 10000)
                        throw new IllegalArgumentException("\u7ebf\u8def\u8fc7\u957f\uff0c\u8bf7\u5206\u6bb5\u51c6\u5907\u79bb\u7ebf\u5bfc\u822a");
                    for (int sample = 0; sample <= samples; sample++) {
                        double latitude = start.getLatitude()
                                + (end.getLatitude() - start.getLatitude()) * sample / samples;
                        double longitude = start.getLongitude()
                                + (end.getLongitude() - start.getLongitude()) * sample / samples;
                        double longitudeRadius = 0.049462655694950314 / Math.max(0.08,
                                Math.cos(Math.toRadians(latitude)));
                        // Example on the 0.025 grid at the equator: longitude 116.40 ± 0.0495
                        // gives floor(4654.02) = 4654 to floor(4657.98) = 4657, four columns. The
                        // upper bounds stay doubles and are compared with int counters.
                        int minX = (int) Math.floor((longitude - longitudeRadius) / 0.025);
                        double maxX = Math.floor((longitude + longitudeRadius) / 0.025);
                        int minY = (int) Math.floor((latitude - 0.049462655694950314) / 0.025);
                        double maxY = Math.floor((latitude + 0.049462655694950314) / 0.025);
                        for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) {
                            // Any tile past ±180 longitude (7200 × 0.025) or ±85 latitude (3400 ×
                            // 0.025) rejects the whole route.
                            if (x < -7200 || x >= 7200 || y < -3400 || y >= 3400)
                                throw new IllegalArgumentException("\u79bb\u7ebf\u533a\u57df\u8d85\u51fa\u8986\u76d6\u8303\u56f4");
                            String key = x + "_" + y;
                            requested.put(key, new int[] {x, y});
                            // More than 2048 distinct tiles aborts.
                            if (requested.size() > 2048)
                                throw new IllegalArgumentException("\u7ebf\u8def\u8fc7\u957f\uff0c\u8bf7\u5206\u6bb5\u51c6\u5907\u79bb\u7ebf\u5bfc\u822a");
                        }
                    }
                }
                tiles = new ArrayList<>(requested.values());
                root = new File(context.getFilesDir(), "offline-routing-graphs");
                // Dataset version "v5" with an empty revision gives "v5"; with revision "r2" it
                // gives "v5\nr2".
                String revisionKey = datasetVersion + (((String) this.version).isEmpty() ? ""
                        : "\n" + (String) this.version);
                String profile = "car-turns-service04-track02-foot-v1";
                // The route-specific directory includes the geometry hash, so each route has its
                // own fallback copies.
                content = new File((File) root, sha256Bytes((serverUrl.replaceAll("/+$", "")
                        + "\n" + dataset + "\n" + revisionKey + "\n" + profile + "\n"
                        + geometryKey(route)).getBytes(StandardCharsets.UTF_8)));
                // The shared directory omits the geometry, so all routes with the same server,
                // dataset, revision and profile share their graph tiles.
                location = new File((File) root, sha256Bytes((serverUrl.replaceAll("/+$", "")
                        + "\n" + dataset + "\n" + revisionKey + "\n" + profile
                        + "\nshared-tiles").getBytes(StandardCharsets.UTF_8)));
                return;
            }
        }
    }

    /**
     * Hashes a simplified and rounded route geometry, so routes that differ only in redundant
     * points or tiny noise share a key.
     */
    public static String geometryKey(ZallenoRoute route) throws NoSuchAlgorithmException {
        // Drop collinear intermediate points so equivalent geometries hash the same
        ArrayList<ZallenoLatLng> simplified = new ArrayList<>();
        for (ZallenoLatLng p : route.getGeometry()) {
            // Backtracks: for each new point p, it keeps removing the last kept point b while b
            // lies on segment a–p.
            while (simplified.size() > 1) {
                ZallenoLatLng a = simplified.get(simplified.size() - 2);
                ZallenoLatLng b = simplified.get(simplified.size() - 1);
                double abX = b.getLongitude() - a.getLongitude();
                double abY = b.getLatitude() - a.getLatitude();
                double apX = p.getLongitude() - a.getLongitude();
                double apY = p.getLatitude() - a.getLatitude();
                double cross = abX * apY - abY * apX;
                // b is kept when p bends off line a–b beyond the relative tolerance, lies behind
                // a, or is closer to a than b is. Points at longitudes 0, 1 and 2 on one latitude
                // drop the middle one.
                if (Math.abs(cross) > Math.max(1e-9, Math.hypot(apX, apY)) * 1e-10 ||
                        abX * apX + abY * apY < 0 ||
                        abX * abX + abY * abY > apX * apX + apY * apY) break;
                simplified.remove(simplified.size() - 1);
            }
            simplified.add(p);
        }
        StringBuilder canonical = new StringBuilder();
        for (ZallenoLatLng point : simplified) {
            // Coordinates are rounded to 1e-7 degrees as integers, so 31.2304 becomes 312304000.
            canonical.append(Math.round(point.getLatitude() * 10_000_000))
                    .append(',')
                    .append(Math.round(point.getLongitude() * 10_000_000))
                    .append(';');
        }
        return sha256Text(canonical.toString());
    }

    /**
     * Returns 64 lowercase hex characters; masking with 255 turns each signed byte into 0–255
     * before formatting.
     */
    public static String sha256Text(String value) throws NoSuchAlgorithmException {
        StringBuilder result = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8))) {
            result.append(String.format(Locale.US, "%02x", b & 255));
        }
        return result.toString();
    }

    public static String sha256Bytes(byte[] value) throws NoSuchAlgorithmException {
        StringBuilder result = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) {
            result.append(String.format(Locale.ROOT, "%02x", b & 255));
        }
        return result.toString();
    }

    /**
     * Sums file lengths recursively; a plain file returns its own length, and a directory that
     * cannot be listed counts as 0.
     */
    public static long directorySize(File file) {
        if (!file.isDirectory()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) total += directorySize(child);
        return total;
    }

    /**
     * Sums the same way as directorySize; the corridor download limits use this one.
     */
    public static long diskUsage(File file) {
        if (!file.isDirectory()) return file.length();
        File[] children = file.listFiles();
        long total = 0;
        if (children != null) for (File child : children) total += diskUsage(child);
        return total;
    }

    /**
     * Maps the position to the 0.025-degree grid and scans the tile list linearly. Only instances
     * built in the routing mode hold int[] tiles. Longitude 116.41 gives column floor(4656.4) =
     * 4656.
     */
    public boolean isInCorridor(ZallenoLatLng position) {
        int x = (int) Math.floor(position.getLongitude() / 0.025);
        int y = (int) Math.floor(position.getLatitude() / 0.025);
        for (int[] tile : (ArrayList<int[]>) tiles) {
            if (tile[0] == x && tile[1] == y) return true;
        }
        return false;
    }

    /**
     * Downloads every routing tile that loadGraph cannot already supply into the shared directory,
     * stopping at the first failure or interruption.
     */
    public void cacheRouteGraphs(
            HttpClient client, NavigationCallbacks callbacks)
            throws ApiException, IOException, InterruptedException, NoSuchAlgorithmException,
                JSONException {
        // Only WGS84 clients are accepted for this download.
        if ((CoordinateSystem) client.options.value != CoordinateSystem.WGS84) {
            throw new IOException("\u5f53\u524d\u5750\u6807\u6a21\u5f0f\u4e0d\u652f\u6301\u79bb\u7ebf\u91cd\u7b97");
        }
        File sharedDir = (File) location;
        if (!sharedDir.isDirectory() && !sharedDir.mkdirs())
            throw new IOException("\u65e0\u6cd5\u521b\u5efa\u79bb\u7ebf\u8def\u7f51\u7f13\u5b58");
        ArrayList<int[]> graphTiles = (ArrayList<int[]>) tiles;
        for (int[] tile : graphTiles) {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("\u79bb\u7ebf\u8def\u7f51\u4e0b\u8f7d\u5df2\u6682\u505c");
            if (loadGraph(tile) == null) {
                // Map.of gives an immutable map, so it is copied into a HashMap before
                // routingRevision can be added.
                Map<String, String> query = new HashMap<>(Map.of(
                        "version", (String) dataset,
                        "x", Integer.toString(tile[0]),
                        "y", Integer.toString(tile[1])));
                String revision = (String) version;
                if (!revision.isEmpty()) query.put(
                        "routingRevision", revision);
                JSONObject graph = (JSONObject) client.execute(
                        new RequestTask(client, 1, query));
                // The timestamp is set before validation, because validateGraph requires a
                // cachedAt no older than seven days.
                graph.put("cachedAt", System.currentTimeMillis());
                // Throws on a hash, schema, version, profile or tile mismatch, so nothing is
                // written for a bad reply.
                validateGraph(graph, tile);
                byte[] bytes = graph.toString().getBytes(StandardCharsets.UTF_8);
                // Limits are checked before writing: 4 MiB per tile, 256 MiB for the shared
                // directory and 512 MiB for the whole root, each counting the new bytes.
                if (bytes.length > 4 * 1_024 * 1_024 ||
                        directorySize(sharedDir) + bytes.length > 256L * 1_024 * 1_024 ||
                        directorySize((File) root) + bytes.length > 512L * 1_024 * 1_024) {
                    throw new IOException("\u79bb\u7ebf\u8def\u7f51\u7a7a\u95f4\u8d85\u9650\uff0c\u8bf7\u5206\u6bb5\u89c4\u5212\u6216\u6e05\u7406\u7f13\u5b58");
                }
                File target = graphFile(tile);
                FileStore.write(context, target, bytes);
            }
            graphTiles.size();
            NavigationForegroundService service = NavigationForegroundService.instance;
        }
    }

    /**
     * Fetches every corridor map tile that is not already cached and reports progress as each tile
     * finishes.
     */
    public void downloadCorridorMaps(
            HttpClient client, RouteReporter callback)
            throws ApiException, IOException, InterruptedException, JSONException {
        File corridorDir = (File) content;
        if (!corridorDir.isDirectory() && !corridorDir.mkdirs())
            throw new IOException("\u65e0\u6cd5\u521b\u5efa\u6cbf\u7ebf\u5730\u56fe\u76ee\u5f55");
        ArrayList<TileKey> corridorTiles = (ArrayList<TileKey>) tiles;
        // Reports 0 of n first, so the listener knows the total before any fetch; cached tiles
        // still advance the count.
        callback.notifyProgress(0, corridorTiles.size());
        int completed = 0;
        for (TileKey tile : corridorTiles) {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("\u4e0b\u8f7d\u5df2\u6682\u505c");
            if (findCachedTile(tile) == null) {
                RequestTask request = new RequestTask(
                        this, 3, client);
                // Tile (11640, 3120) requests longitudes 116.40 to 116.41 and latitudes 31.20 to
                // 31.21.
                JSONObject region = fetchRegion(request, new double[] {
                        tile.x * 0.01, tile.y * 0.01, (tile.x + 1) * 0.01,
                        (tile.y + 1) * 0.01
                }, 0);
                // These fields are what readTileFile later compares with the instance before it
                // trusts the file.
                region.put("cachedAt", System.currentTimeMillis())
                        .put("cacheServer", (String) location)
                        .put("cacheDataset", (String) dataset);
                // Checked again after the possibly long fetch, so a pause requested meanwhile
                // writes nothing.
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException("\u4e0b\u8f7d\u5df2\u6682\u505c");
                byte[] data = region.toString().getBytes(StandardCharsets.UTF_8);
                // Limits: 8 MiB per tile, 64 MiB for this route's directory and 256 MiB for the
                // whole root.
                if (data.length > 8 * 1_024 * 1_024 ||
                        diskUsage(corridorDir) + data.length > 64L * 1_024 * 1_024 ||
                        diskUsage((File) root) + data.length > 256L * 1_024 * 1_024) {
                    throw new IOException("\u79bb\u7ebf\u5730\u56fe\u7a7a\u95f4\u5df2\u8fbe\u4e0a\u9650\uff0c\u8bf7\u6e05\u7406\u7f13\u5b58\u540e\u91cd\u8bd5");
                }
                File target = new File(corridorDir, tile.key() + ".json");
                FileStore.write(context, target, data);
            }
            callback.notifyProgress(++completed, corridorTiles.size());
        }
    }

    /**
     * Merges the edges and turns of all route tiles into one routing engine; a missing or stale
     * tile aborts the build.
     */
    public RouteEngine buildGraph() throws IOException, JSONException {
        // Keyed by edge id, so an edge repeated across neighbouring tiles is added once and the
        // output is sorted by id.
        TreeMap<Long, RoadEdge> edges = new TreeMap<>();
        TreeMap<String, TurnLink> turns = new TreeMap<>();
        int totalPoints = 0;
        for (int[] tile : (ArrayList<int[]>) tiles) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            JSONObject graph = loadGraph(tile);
            if (graph == null)
                throw new IOException("\u79bb\u7ebf\u8def\u7f51\u672a\u5b8c\u6574\u4e0b\u8f7d\u6216\u5df2\u8fc7\u671f");
            JSONArray localEdges = graph.getJSONArray("edges"), localTurns = graph.getJSONArray("turns");
            for (int i = 0; i < localEdges.length(); i++) {
                JSONObject source = localEdges.getJSONObject(i);
                long id = source.getLong("id");
                // The first tile that supplies an id wins, and repeats add nothing to the point
                // count.
                if (edges.containsKey(id)) continue;
                ArrayList<ZallenoLatLng> points = new ArrayList<>();
                JSONArray sourcePoints = source.getJSONArray("points");
                totalPoints += sourcePoints.length();
                // The check runs before the edge is added, so the 80001st distinct edge or the
                // 400001st point throws.
                if (totalPoints > 400000 || edges.size() >= 80000)
                    throw new IOException("\u8def\u7f51\u8fc7\u5bc6\uff0c\u8bf7\u5206\u6bb5\u51c6\u5907\u79bb\u7ebf\u5bfc\u822a");
                for (int p = 0; p < sourcePoints.length(); p++) {
                    JSONArray point = sourcePoints.getJSONArray(p);
                    // Index 0 and index 1 are passed in that order to ZallenoLatLng.
                    points.add(new ZallenoLatLng(point.getDouble(0), point.getDouble(1)));
                }
                edges.put(id, new RoadEdge(id, source.getLong("from"), source.getLong("to"),
                        source.getDouble("weight"), source.getDouble("seconds"), points,
                        source.optString("roadClass", "OTHER")));
            }
            for (int i = 0; i < localTurns.length(); i++) {
                JSONObject source = localTurns.getJSONObject(i);
                long in = source.getLong("in"), out = source.getLong("out");
                // Keyed as "in:out"; a later tile's turn with the same pair replaces the earlier
                // one.
                turns.put(in + ":" + out, new TurnLink(in, out, source.getDouble("weight"),
                        source.getDouble("seconds")));
            }
            // The turn limit is checked once per tile, after its turns are merged.
            if (turns.size() > 240000) throw new IOException("\u8def\u7f51\u8fc7\u5bc6\uff0c\u8bf7\u5206\u6bb5\u51c6\u5907\u79bb\u7ebf\u5bfc\u822a");
        }
        return new RouteEngine(
                new ArrayList<>(edges.values()), new ArrayList<>(turns.values()), 7);
    }

    /**
     * Looks for a corridor tile in this route's directory, then in the other corridor directories
     * that the filter accepts.
     */
    public JSONObject findCachedTile(TileKey tile) {
        JSONObject corridor = readTileFile(new File((File) content, tile.key() + ".json"));
        if (corridor != null) return corridor;
        // Fall back to other corridor downloads, newest first
        File[] directories = ((File) root).listFiles(new CacheDirFilter(this));
        // Null when the root is missing or cannot be listed.
        if (directories == null) return null;
        // Directories are sorted newest first by last-modified time, so the most recent match is
        // used.
        Arrays.sort(directories, Comparator.comparingLong(new LastModifiedExtractor()).reversed());
        // Each candidate still passes through readTileFile, so only fresh tiles with a matching
        // version, server and dataset are returned.
        for (File directory : directories) {
            JSONObject cached = readTileFile(new File(directory, tile.key() + ".json"));
            if (cached != null) return cached;
        }
        return null;
    }

    /**
     * Tries the shared store first, then this route's directory; a route copy that validates is
     * also written into the shared store.
     */
    public JSONObject loadGraph(int[] tile) {
        File file = graphFile(tile);
        RouteEngine cached = readGraphFile(file, tile);
        if (cached == null) {
            file = new File((File) content, tile[0] + "_" + tile[1] + ".json");
            cached = readGraphFile(file, tile);
            // Copy a route-specific tile into the shared store when there is room
            try {
                if (cached != null) {
                    byte[] bytes = ((JSONObject) cached.state).toString().getBytes(StandardCharsets.UTF_8);
                    File sharedDir = (File) location;
                    // The copy happens only if the root stays within 512 MiB and the shared
                    // directory exists or can be made; a failed write is ignored and the route
                    // copy is still returned.
                    if (directorySize((File) root) + bytes.length <= 512L * 1_024 * 1_024 &&
                            (sharedDir.isDirectory() || sharedDir.mkdirs())) {
                        FileStore.write(context, graphFile(tile), bytes);
                    }
                }
            } catch (IOException ignored) {
            }
        }
        // Returns the wrapper's owner value, which is what buildGraph reads edges and turns from.
        return cached == null ? null : (JSONObject) cached.owner;
    }

    /**
     * Returns null for a file over 4 MiB, an unreadable or missing file, bad JSON or any
     * validateGraph failure.
     */
    public RouteEngine readGraphFile(File file, int[] tile) {
        try {
            if (file.length() > 4L * 1_024 * 1_024) return null;
            JSONObject graph = new JSONObject(new String(FileStore.read(context, file), StandardCharsets.UTF_8));
            return new RouteEngine(graph, validateGraph(graph, tile));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the cached corridor tile only if it is complete, fresh and matches this instance,
     * otherwise null; any read or parse error also gives null.
     */
    public JSONObject readTileFile(File file) {
        try {
            if (file.length() > 8 * 1_024 * 1_024) return null;
            byte[] bytes = FileStore.read(context, file);
            JSONObject tile = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // These lookups throw when an array is missing, which rejects a malformed file through
            // the catch.
            tile.getJSONArray("roads");
            tile.getJSONArray("pois");
            tile.getJSONArray("buildings");
            if (tile.optBoolean("truncated")) return null;
            // The age must be at least 0 and under 604800000 ms (seven days), so future timestamps
            // are rejected too.
            long age = System.currentTimeMillis() - tile.getLong("cachedAt");
            return age >= 0 && age < 7L * 24 * 60 * 60 * 1_000 &&
                    ((String) version).equals(tile.getString("datasetVersion"))
                    && ((String) location).equals(tile.getString("cacheServer"))
                    && ((String) dataset).equals(tile.getString("cacheDataset"))
                    ? tile : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public File graphFile(int[] tile) {
        return new File((File) location, tile[0] + "_" + tile[1] + ".json");
    }

    /**
     * Checks a downloaded or stored graph envelope and returns its decoded payload; any mismatch
     * throws IOException.
     */
    public JSONObject validateGraph(JSONObject graph, int[] tile)
            throws IOException, NoSuchAlgorithmException, JSONException {
        long cachedAt = graph.getLong("cachedAt"), now = System.currentTimeMillis();
        // A cachedAt in the future, or seven days old or more, fails.
        if (cachedAt > now || now - cachedAt >= 7L * 24 * 60 * 60 * 1_000) {
            throw new IOException("\u79bb\u7ebf\u8def\u7f51\u5df2\u8fc7\u671f");
        }
        String payload = graph.getString("payload");
        // The comparison is case-sensitive against sha256Bytes' lowercase hex, so an uppercase
        // digest fails.
        if (!sha256Bytes(payload.getBytes(StandardCharsets.UTF_8))
                .equals(graph.getString("sha256"))) {
            throw new IOException("\u79bb\u7ebf\u8def\u7f51\u6821\u9a8c\u5931\u8d25");
        }
        JSONObject decoded = new JSONObject(payload);
        // A payload without routingRevision counts as "", which matches only instances whose
        // revision is empty.
        if (decoded.getInt("schema") != 1
                || !((String) dataset).equals(decoded.getString("datasetVersion"))
                || !((String) version).equals(decoded.optString("routingRevision", ""))
                || !"car-turns-service04-track02-foot-v1".equals(decoded.getString("profile"))
                || decoded.getInt("x") != tile[0] || decoded.getInt("y") != tile[1]) {
            throw new IOException("\u79bb\u7ebf\u8def\u7f51\u7248\u672c\u4e0d\u5339\u914d");
        }
        return decoded;
    }
}
