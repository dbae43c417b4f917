/*
 * Keeps a keyed set of road and detail tiles for the current map view, requests the missing ones
 * through an HttpClient, and hands the cached blocks to a single-thread executor for publishing.
 * setViewport is the entry point: it projects the target bounds ahead on quick pans, calls
 * updateTileCover to rebuild the tiles and prefetchTiles maps and their order, then calls
 * requestTiles to submit up to MAX_PARALLEL requests. Callbacks return errors through onTileError
 * and ask for redraws through scheduleRefresh, which leads to maybeRefresh. When offlineStore is
 * present, version, expiry and road stamp persist in prefs, and snapshot loads and saves run on
 * diskExecutor. The epoch counter is captured into every task and callback and bumped by
 * deactivate, and generation is bumped whenever the tile cover changes.
 */
package app.mapdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.cache.CacheStore;
import app.delivery.ui.NamedThreadFactory;
import app.delivery.ui.OfflineSaveTask;
import app.delivery.ui.RequestCallback;
import app.geo.CoordinateConverter;
import app.location.DispatchRunnable;
import app.location.FixCallback;
import app.map.ForwardingConsumer;
import app.map.MapContainerView;
import app.map.MapLoadListener;
import app.maps.support.ApiException;
import app.maps.support.ApiRequest;
import app.maps.support.HttpClient;
import app.maps.support.SdkUtils;
import app.navigation2.InitRequest;
import app.routing.RouteEngine;
import app.tiles.TileGrid;
import app.tracking.DispatchAdapter;
import app.ui.MapErrorCallback;
import cn.zalleno.mapsdk.internal.IntKeyExtractor;
import cn.zalleno.mapsdk.internal.MarkerIcon;
import cn.zalleno.mapsdk.internal.MarkerOptions2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AutoCloseable so close can cancel every request, clear the tile cache and shut down
 * the executors.
 */
public final class OfflineRoadCache implements AutoCloseable {
    /**
     * Ceiling on inFlight.size(): requestTiles stops submitting at this count, and evictTiles uses
     * it as the budget when no pendingVersion is set.
     */
    private static final int MAX_PARALLEL = 4;
    /**
     * First wait before timeoutTask fires in requestTiles; onTileError adds it to the server-given
     * delay for a retry.
     */
    private static final long RETRY_BASE_DELAY_MS = 3200;
    /**
     * onTileError retries a visible road tile at most this many times; setViewport resets the
     * count when the view moves to bounds that do not overlap the old ones.
     */
    private static final int MAX_RETRIES = 2;
    /**
     * Pan projection in setViewport applies only when the previous move was at most 450 ms
     * earlier.
     */
    private static final long TILE_IDLE_MS = 450;
    /**
     * The old/new span ratio on each axis must stay within 0.85..1.18, which means the zoom is
     * roughly unchanged, for a move to count as a pan.
     */
    private static final double TILE_MIN_SCALE = 0.85d;
    private static final double TILE_MAX_SCALE = 1.18d;
    /**
     * Movement below 2.5% of the view span on an axis is not projected.
     */
    private static final double TILE_MIN_SPEED = 0.025d;
    /**
     * Lookahead scale: the projection factor is 420 / max(80, elapsed), so a move 140 ms after the
     * last one is multiplied by 3.0.
     */
    private static final double TILE_PROJECT_MS = 420d;
    /**
     * Lowest zoom at which snapshots load, the expiry timer arms and journal bounds are sent; also
     * the floor for the detail tile zoom below zoom 14.
     */
    private static final int EMPTY_ZOOM = 8;
    /**
     * setViewport ignores views wider or taller than this many degrees without reporting anything.
     */
    private static final double MAX_PUBLISH_SPAN = 8d;
    /**
     * saveSnapshot skips a write for same-zoom bounds inside the last saved ones within this many
     * milliseconds of the last save.
     */
    private static final long PREFETCH_MS = 60_000L;
    /**
     * Passed to TileGrid.cover for frameCover, where the road and detail covers pass 16.
     */
    private static final int SNAPSHOT_BLOCKS = 64;
    private static final int SNAPSHOT_ZOOM_LIMIT = 14;
    /**
     * Per-request in-flight limit in requestTiles, and the evictTiles budget while pendingVersion
     * is set.
     */
    private static final int MAX_SETTLED_IN_FLIGHT = 2;
    /**
     * Raised limit used while no visible road area is cached yet.
     */
    private static final int MAX_SETTLED_IN_FLIGHT_BOLD = 3;
    /**
     * In-memory block cache keyed by RoadItem.cacheKey; updateTileCover pins the current tile keys
     * in it before evicting.
     */
    public final TileCache tileStore = new TileCache();
    public final CacheStore tileCache;
    public final RouteEngine offlineStore;
    public final SharedPreferences prefs;
    public final MarkerIcon listener;
    public final ThreadPoolExecutor workerPool = new ThreadPoolExecutor(
            // 0..1: queue depth 3 absolute ceiling; rejection is DiscardOldest, not caller-blocked
            0, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(3),
            new NamedThreadFactory(13), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Set only by close; from then on most methods return at their first check.
     */
    public boolean closed;
    public final HttpClient requestClient;
    public boolean active;
    /**
     * version and expires mirror the "version" and "expires" values in prefs; expires is
     * wall-clock milliseconds, whereas the backoff fields use elapsedRealtime.
     */
    public String version = "";
    public String currentVersion = "";
    public long expires;
    public double[] viewport;
    public int zoom;
    public JSONObject lastResponse;
    public double[] candidateBounds;
    public int viewZoom;
    /**
     * Runs ViewportFetchTask instances one at a time in submission order; close calls shutdownNow
     * on it.
     */
    public final ExecutorService fetchExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(11));
    public final Handler cleanupHandler;
    /**
     * Tiles followed by prefetch tiles, sorted by sortTiles; requestTiles walks it to choose what
     * to send.
     */
    public List<RoadItem> orderedTiles = Collections.emptyList();
    /**
     * Null exactly when offlineStore is null; every use is guarded by an offlineStore or null
     * check.
     */
    public final ExecutorService diskExecutor;


    /**
     * elapsedRealtime deadline raised on HTTP 429; requestTiles sends nothing before it.
     */
    public long throttleUntil;
    /**
     * Time alarmTask is currently posted for, or Long.MAX_VALUE when it is not posted.
     */
    public long nextWake = Long.MAX_VALUE;
    /**
     * Set by scheduleRefresh and consumed by maybeRefresh; deactivate sets it again when a refresh
     * was interrupted.
     */
    public boolean dirty;
    /**
     * Marks a view stored by setViewport while viewportReady was false; requestTiles replays it
     * through setViewport.
     */
    public boolean viewportDirty;
    public boolean timerArmed;


    public final Handler mainHandler;
    public double[] lastBounds;
    public int detailZoom;
    public final String versionOverride = "";

    /**
     * Ensures that maybeBuildSnapshot posts overlayTask only once until the flag is cleared.
     */
    public boolean fetchScheduled;
    public MapPayload lastSnapshot;
    /**
     * The publication request sent while currentVersion is empty; requestTiles sends no second one
     * while it is set.
     */
    public ApiRequest pendingPublish;
    /**
     * True from the start of maybeRefresh until an early return, deactivate, or other code clears
     * it.
     */
    public boolean refreshing;
    public boolean pendingFetch;
    /**
     * Bumped when the tile cover changes or a deferred view leaves the cached bounds; captured
     * into snapshot and fetch tasks.
     */
    public long generation;
    public long lastFetchTime;
    /**
     * -1 means no generation has been recorded yet, which maybeBuildSnapshot checks with
     * lastGeneration >= 0.
     */
    public long lastGeneration = -1;
    public final MarkerOptions2 requestGate = new MarkerOptions2(9);
    public boolean warned;
    public String staleVersion = "";
    /**
     * elapsedRealtime time before which a key must not be requested; the empty key holds the
     * publication request, and Long.MAX_VALUE marks a non-retryable error.
     */
    public final HashMap<String, Long> backoffUntil = new HashMap<>();
    public final ViewUpdateTask refreshTask = new ViewUpdateTask(this, 4);
    public boolean drawScheduled;
    public double[] targetBounds;

    public long lastRequestId = -1;
    public boolean paused;

    /**
     * Tiles for the current target bounds, in insertion order; updateTileCover rebuilds it from
     * scratch.
     */
    public final LinkedHashMap<String, RoadItem> tiles = new LinkedHashMap<>();
    /**
     * One ApiRequest per key in flight; inFlightTokens holds the token of the latest submission
     * for the same key, and every cancel path removes both entries.
     */
    public final HashMap<String, ApiRequest> inFlight = new HashMap<>();
    public ApiRequest pendingFetchCall;
    public final HashMap<String, Object> inFlightTokens = new HashMap<>();
    public JSONObject metadata;
    public TileCover roadCover;
    public TileCover detailCover;
    public boolean running;
    public long epoch;
    /**
     * Keys whose tile addRoadTile replaces with the children from TileGrid.split.
     */
    public final HashSet<String> droppedTiles = new HashSet<>();
    public double[] lastCacheBounds;
    public final ViewUpdateTask lazyTask;
    public final LinkedHashMap<String, RoadItem> prefetchTiles = new LinkedHashMap<>();
    /**
     * Prefetch keys that requestTiles skips; updateTileCover trims it to the current prefetch
     * keys.
     */
    public final HashSet<String> failedKeys = new HashSet<>();
    /**
     * updateTileCover never touches it; requestTiles trims its keys to those in flight, and
     * clearVersion empties it.
     */
    public final LinkedHashMap settle = new LinkedHashMap<>();
    /**
     * Version used for tile requests while currentVersion is empty; it is non-empty only in that
     * state, and clearVersion resets it.
     */
    public String pendingVersion = "";
    public String roadStamp = "";
    /**
     * Records a buildSnapshot call made while a load was running, so that the call can be
     * replayed.
     */
    public boolean rerunPending;
    public int cachedZoom;
    public TileCover frameCover;
    public final MapRefreshTask settleTask;
    public boolean overlayCovers;
    /**
     * While false, setViewport only records the view and requestTiles sends nothing.
     */
    public boolean viewportReady = true;
    public long lastMoveTime;
    public final ViewUpdateTask overlayTask;
    public long timerDeadline;
    public final MapRefreshTask refreshTask2;
    /**
     * 0 means no road wait has started, a positive value is the wait deadline (elapsedRealtime),
     * and -1 means a road block was found, which stops waiting until the view moves.
     */
    public long retryAt;
    public int retryCount;
    public int roadZoom;
    public final ViewUpdateTask timeoutTask = new ViewUpdateTask(this, 4);
    public final ViewUpdateTask alarmTask;
    public final boolean traceEnabled = Log.isLoggable("ZallenoRoadTiming", Log.DEBUG);
    public DetailCorridor overlay;
    public TileCover overlayCoverage;

    /**
     * Both handlers post to the main looper; deactivate clears mainHandler only, and close also
     * clears cleanupHandler.
     */
    public OfflineRoadCache(Context context, HttpClient client, MarkerIcon listener) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.cleanupHandler = new Handler(Looper.getMainLooper());
        this.lazyTask = new ViewUpdateTask(this, 0);
        this.settleTask = new MapRefreshTask(this, 0);
        this.overlayTask = new ViewUpdateTask(this, 1);
        this.refreshTask2 = new MapRefreshTask(this, 1);
        this.alarmTask = new ViewUpdateTask(this, 2);
        String material = "" + client.getCacheKey();
        this.requestClient = client;
        this.listener = listener;
        // The disk tile cache lives in the app cache directory and is keyed by the client's cache
        // key.
        this.tileCache = new CacheStore(context.getCacheDir(), client.getCacheKey());
        ExecutorService executor;
        if (!"".isEmpty()) {
            String name;
            try {
                // SHA-256 of the cache key plus a newline, written as 64 lowercase hex digits,
                // names both the store directory and the prefs file, so each key gets its own
                // storage.
                byte[] hash = MessageDigest.getInstance("SHA-256").digest((material + "\n").getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder(hash.length * 2);
                for (byte b : hash) hex.append(Character.forDigit((b & 0xff) >> 4, 16)).append(Character.forDigit(b & 0xf, 16));
                name = hex.toString();
            } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
            RouteEngine engine = new RouteEngine();
            // State lives under offline-map/<hex> in the no-backup files directory.
            engine.state = new File(new File(context.getNoBackupFilesDir(), "offline-map"), name);
            engine.owner = "";
            offlineStore = engine;
            prefs = context.getSharedPreferences("zalleno-offline-map-" + name, Context.MODE_PRIVATE);
            version = prefs.getString("version", "");
            expires = prefs.getLong("expires", 0);
            // The road stamp is loaded only for a persisted version that is non-empty and not yet
            // expired.
            if (!this.version.isEmpty() && System.currentTimeMillis() < this.expires) loadRoadStamp();
            executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(12));
        } else {
            executor = null;
            offlineStore = null;
            prefs = null;
        }
        this.diskExecutor = executor;
    }

    /**
     * Reads viewportCoverage.zoom, default 14, and compares zooms capped at 14: 15 and 17 match,
     * but with hasDetails roadZoomFor gives 14 and 16, so the check fails.
     */
    public static boolean matchesZoom(MapPayload snapshot, int zoom) {
        JSONObject coverage = snapshot.data.optJSONObject("viewportCoverage");
        int from = coverage == null ? 14 : coverage.optInt("zoom", 14);
        if (snapshot.hasDetails && roadZoomFor(from) != roadZoomFor(zoom)) return false;
        return Math.min(14, from) == Math.min(14, zoom);
    }

    /**
     * Needs a bounds array and a positive requested count in both layers; when details is false,
     * each layer must also carry complete=true.
     */
    public static boolean isComplete(JSONObject data, boolean details) {
        if (data.optJSONArray("bounds") == null) return false;
        for (String layer : new String[] { "roads", "details" }) {
            JSONObject requested = data.optJSONObject(layer);
            if (requested == null || requested.optInt("requested", 0) <= 0 || !details && !requested.optBoolean("complete", false)) return false;
        }
        return true;
    }

    /** Rebuilds the road and detail tile sets for the target bounds; returns whether anything changed. */
    public final boolean updateTileCover(boolean force) {
        if (targetBounds == null) return false;
        // Snapshot zoom band: 16 and up gives 16, 14..15 gives 14, and lower zooms are kept, so 15
        // becomes 14.
        int focus = zoom >= 16 ? 16 : (zoom >= SNAPSHOT_ZOOM_LIMIT ? SNAPSHOT_ZOOM_LIMIT : zoom);
        // Detail tiles use zoom 15 when the view is exactly at 14, and the view zoom otherwise.
        int wallz = zoom == SNAPSHOT_ZOOM_LIMIT ? 15 : zoom;
        TileCover road = TileGrid.cover(targetBounds, roadZoomFor(zoom), 16);
        // Detail cover zoom: from 14 up it is zoom-1 clamped to 16..20 (17 gives 16, 22 gives 20,
        // 14 gives 16); below 14 it is the zoom with a floor of 8 (5 gives 8).
        int roadz = zoom >= SNAPSHOT_ZOOM_LIMIT ? Math.max(16, Math.min(20, zoom - 1)) : Math.max(EMPTY_ZOOM, zoom);
        TileCover detail = TileGrid.cover(targetBounds, roadz, 16);
        TileCover frame = TileGrid.cover(targetBounds, roadz, SNAPSHOT_BLOCKS);
        // The overlay counts as covering when it contains the whole viewport with a margin of at
        // least 240.
        boolean night = overlay != null && overlay.covers(viewport[0], viewport[1], viewport[2], viewport[3],
                Math.max(overlay.margin, 240.0));
        double cx = (viewport[0] + viewport[2]) * 0.5d;
        double cy = (viewport[1] + viewport[3]) * 0.5d;
        // A single-point cover at zoom 20 around the view centre, taken only when the overlay
        // covers the view.
        TileCover range = night ? TileGrid.cover(new double[] { cx, cy, cx, cy }, 20, 16) : null;
        // When no zoom, cover or overlay state changed, only the per-tile visibility flags are
        // refreshed, and the call returns true only if a flag flipped.
        if (!force && focus == roadZoom && wallz == detailZoom
                && night == overlayCovers && (range == null ? overlayCoverage == null : range.sameAs(overlayCoverage))
                && road.sameAs(roadCover) && detail.sameAs(detailCover) && frame.sameAs(frameCover)) {
            boolean changed = false;
            for (RoadItem request : tiles.values()) {
                boolean visible = TileCache.intersects(request.tile.bounds, this.viewport);
                changed |= visible != request.intersects;
                request.intersects = visible;
            }
            if (changed) { sortTiles(); evictTiles(); }
            return changed;
        }
        List<ViewportState> roads = TileGrid.tilesFor(road, focus);
        List<ViewportState> wall = TileGrid.tilesFor(detail, wallz);
        // The new covers are stored before the rebuild so that the next call compares against
        // them.
        roadCover = road; detailCover = detail; frameCover = frame; overlayCovers = night; overlayCoverage = range; roadZoom = focus; detailZoom = wallz;
        tiles.clear();
        for (ViewportState tile : roads) addRoadTile(tile, "roads", roadZoom);
        // Each detail tile goes through TileGrid.visitTiles against frameCover, with a
        // ConditionPredicate and a ForwardingConsumer bound to this cache.
        for (ViewportState tile : wall) TileGrid.visitTiles(tile, frameCover,
                new ConditionPredicate(3, this), new ForwardingConsumer(4, this));
        prefetchTiles.clear();
        // Prefetch tiles are sampled from the road and detail lists only when no overlay is set.
        if (overlay == null) {
            for (ViewportState tile : TileGrid.sampleTiles(roads, 2)) addPrefetchTile(tile, "roads", roadZoom);
            for (ViewportState tile : TileGrid.sampleTiles(wall, 4)) addPrefetchTile(tile, "details", detailZoom);
        }
        failedKeys.retainAll(prefetchTiles.keySet());
        // Sorting must follow the rebuild, because orderedTiles reads the new tiles and
        // prefetchTiles maps.
        sortTiles();
        // The pin set is replaced before evict() so evict sees the new tile set.
        tileStore.pinnedKeys = new HashSet<>(tiles.keySet());
        tileStore.evict();
        // Cancels in-flight requests whose key is in neither map, iterating over a copy because
        // entries are removed inside the loop.
        for (String key : new ArrayList<>(inFlight.keySet())) if (!tiles.containsKey(key) && !prefetchTiles.containsKey(key)) { traceLog("left", key); inFlightTokens.remove(key); inFlight.remove(key).cancel(); }
        // Runs after the stale requests are cancelled, so its budget counts only the requests
        // still wanted.
        evictTiles();
        // Trims backoff entries with a ConditionPredicate bound to this cache.
        backoffUntil.keySet().removeIf(new ConditionPredicate(4, this));
        return true;
    }

    /**
     * With an overlay, a road tile is dropped when the overlay covers the view but not the tile,
     * unless the tile contains the view centre; a detail tile is dropped when the overlay does not
     * cover it with its own margin.
     */
    public final void addRoadTile(ViewportState tile, String layer, int zoom) {
        if (overlay != null && (!layer.equals("details") ? overlayCovers && !overlay.covers(tile.bounds[0], tile.bounds[1],
                tile.bounds[2], tile.bounds[3], Math.max(overlay.margin, 240.0))
                && !(tile.bounds[0] <= (viewport[0] + viewport[2]) * 0.5d && tile.bounds[2] >= (viewport[0] + viewport[2]) * 0.5d
                && tile.bounds[1] <= (viewport[1] + viewport[3]) * 0.5d && tile.bounds[3] >= (viewport[1] + viewport[3]) * 0.5d)
                : !overlay.covers(tile.bounds[0], tile.bounds[1], tile.bounds[2], tile.bounds[3], overlay.margin))) return;
        RoadItem request = new RoadItem(tile, layer, zoom, viewport);
        // A key listed in droppedTiles is replaced by the children from TileGrid.split, each
        // filtered the same way.
        if (!droppedTiles.contains(request.cacheKey)) tiles.put(request.cacheKey, request);
        else for (ViewportState child : TileGrid.split(tile)) addRoadTile(child, layer, zoom);
    }

    public final void addPrefetchTile(ViewportState tile, String layer, int zoom) {
        RoadItem request = new RoadItem(tile, layer, zoom, viewport);
        // A key already in tiles or in droppedTiles is never prefetched, so the two maps hold no
        // common key.
        if (!tiles.containsKey(request.cacheKey) && !droppedTiles.contains(request.cacheKey)) prefetchTiles.put(request.cacheKey, request);
    }

    /**
     * A visible road tile; requestTiles and onTileError treat these as the gaps that block the
     * first road paint.
     */
    public static boolean isSettledGap(RoadItem request) {
        return request.intersects && request.kind.equals("roads");
    }

    public static int roadZoomFor(int zoom) {
        // Below 16 the zoom is clamped to 8..14 (5 gives 8, 15 gives 14); from 16 it is zoom-1
        // capped at 16 (16 gives 15, 20 gives 16).
        return zoom < 16 ? Math.max(8, Math.min(14, zoom)) : Math.min(16, zoom - 1);
    }

    /** One tile of the view zoom, counted in zoom-16 tiles: the margin of the cached road lookup. */
    public static int marginForZoom(int zoom) {
        // For example, zoom 14 gives 4, zoom 10 gives 64, and zoom 16 or higher gives 1.
        return 1 << (16 - Math.min(16, zoom));
    }

    public final void loadRoadStamp() {
        SharedPreferences prefs = this.prefs;
        roadStamp = prefs.getString("roadStamp", "");
        // A random UUID is created on first use and persisted, so later requests reuse the same
        // stamp until clearCache erases prefs.
        if (roadStamp.isEmpty()) { roadStamp = UUID.randomUUID().toString(); prefs.edit().putString("roadStamp", roadStamp).apply(); }
    }

    public final void sortTiles() {
        List<RoadItem> ordered = new ArrayList<>(tiles.values());
        ordered.addAll(prefetchTiles.values());
        double cx = (viewport[0] + viewport[2]) * 0.5;
        double cy = (viewport[1] + viewport[3]) * 0.5;
        final double cosy = Math.cos(Math.toRadians(cy));
        // Orders by PriorityFunction, then by the IntKeyExtractor key, then by
        // CenterDistanceFunction given the view centre and the cosine of its latitude.
        ordered.sort(Comparator.comparingInt(new PriorityFunction(this))
                .thenComparingInt(new IntKeyExtractor(2))
                .thenComparingDouble(new CenterDistanceFunction(cx, cosy, cy)));
        // From zoom 14, when the first item is a road tile, the first details item in the leading
        // run of visible items moves to second place: [road A, road B, details C] becomes [A, C,
        // B].
        if (zoom >= SNAPSHOT_ZOOM_LIMIT && !ordered.isEmpty() && ordered.get(0).kind.equals("roads"))
            for (int i = 1; i < ordered.size() && ordered.get(i).intersects; i++)
                if (ordered.get(i).kind.equals("details")) { ordered.add(1, ordered.remove(i)); break; }
        orderedTiles = ordered;
    }

    public final void saveSnapshot() {
        long now = System.currentTimeMillis();
        // Skips the save when there is no store or metadata, the version differs or has expired,
        // or the same-zoom bounds sit inside the last saved bounds within PREFETCH_MS.
        if (offlineStore == null || metadata == null || !currentVersion.equals(version)
                || now >= expires || lastBounds != null && cachedZoom == viewZoom
                && RouteEngine.containsBounds(lastBounds, candidateBounds) && now - lastFetchTime < PREFETCH_MS) return;
        String snapshotVersion = version;
        JSONObject data = metadata;
        double[] bounds = candidateBounds;
        int boundsZoom = viewZoom;
        // lastBounds, cachedZoom and lastFetchTime are recorded before the task is queued, so a
        // repeated call is skipped even before the write finishes.
        lastBounds = bounds;
        cachedZoom = boundsZoom;
        lastFetchTime = now;
        // The task receives the values captured above, not the live fields.
        OfflineSaveTask task = new OfflineSaveTask(this, snapshotVersion, bounds, data, now);
        diskExecutor.execute(task);
    }

    /** Cancel bounded low-priority work when the projected view displaces it. */
    public final void evictTiles() {
        if (inFlight.isEmpty()) return;
        int missing = 0;
        // Counts visible tiles that are neither cached nor in flight.
        for (RoadItem request : tiles.values()) if (request.intersects && tileStore.get(request.cacheKey) == null && !inFlight.containsKey(request.cacheKey)) missing++;
        int budget = pendingVersion.isEmpty() ? MAX_PARALLEL : MAX_SETTLED_IN_FLIGHT;
        // Nothing is cancelled while the free slots cover the missing tiles: with a budget of 4, 3
        // in flight and 1 missing, the method returns here.
        if (missing <= budget - inFlight.size()) return;
        Map<String, Integer> score = new TreeMap<>();
        // Tier 2 is a key no longer in tiles (prefetch), tier 1 a tile off screen, and tier 0 a
        // visible tile; the TreeMap fixes the key order within a tier.
        for (String key : inFlight.keySet()) { RoadItem request = tiles.get(key); score.put(key, request == null ? 2 : (request.intersects ? 0 : 1)); }
        // With a budget of 4, 4 in flight and 3 missing, need is 3 - 0 = 3; the tier loop stops
        // before tier 0, so visible requests are never cancelled.
        int need = Math.min(missing, budget) - (budget - score.size());
        List<String> victims = Collections.emptyList();
        if (need > 0) {
            victims = new ArrayList<>();
            for (int tier = 2; tier > 0 && victims.size() < need; tier--)
                for (Map.Entry<String, Integer> entry : score.entrySet())
                    if (entry.getValue() == tier) { victims.add(entry.getKey()); if (victims.size() == need) break; }
        }
        for (String key : victims) { traceLog("displaced", key); inFlightTokens.remove(key); inFlight.remove(key).cancel(); }
    }

    public final void traceLog(Object event, Object key) {
        // Logs only when the ZallenoRoadTiming tag was loggable at DEBUG at construction time,
        // with elapsedRealtime as the timestamp.
        if (traceEnabled) Log.d("ZallenoRoadTiming", SystemClock.elapsedRealtime() + " "
                + event + " " + key);
    }

    /** Per-layer requested/loaded counts; bounds and zoom are added once both visible layers are served. */
    public final JSONObject buildStatus(boolean wholeView) throws JSONException {
        JSONObject data = new JSONObject();
        long time = SystemClock.elapsedRealtime();
        boolean block = wholeView;
        // Without wholeView, the status covers the whole block only when every tile key passes
        // ConditionPredicate(2).
        if (!block) block = tiles.keySet().stream().allMatch(new ConditionPredicate(2, this));
        boolean complete = true;
        int sourceZoom = 0;
        for (String layer : new String[] { "roads", "details" }) {
            int requested = 0, loaded = 0;
            for (RoadItem request : tiles.values()) {
                if (!request.intersects || !request.kind.equals(layer)) continue;
                requested++;
                // A fresh tile counts as loaded; a stale tile keeps the status complete, but a
                // missing one does not.
                if (tileStore.isFresh(request.cacheKey, time)) loaded++;
                else if (tileStore.get(request.cacheKey) == null) complete = false;
            }
            data.put(layer, new JSONObject().put("requested", requested).put("loaded", loaded).put("complete", loaded == requested));
            // A layer with no visible tiles also makes the status incomplete.
            complete &= requested > 0;
        }
        if (complete && overlay == null) {
            for (RoadItem request : tiles.values())
                if (block || request.intersects) sourceZoom = Math.max(sourceZoom, request.tile.zoom);
            data.put("bounds", new JSONArray(TileGrid.expandBounds(block ? targetBounds : viewport, sourceZoom)));
            data.put("zoom", zoom);
        }
        return data;
    }

    public final void maybeRefresh() {
        // Runs only when active, open, dirty, not refreshing and not paused; dirty is cleared
        // first, so a later scheduleRefresh can queue another pass.
        if (!active || closed || !dirty || refreshing || paused) return;
        dirty = false;
        refreshing = true;
        long currentEpoch = epoch;
        boolean loadEnd = allTilesLoaded();
        // A live view of the tiles keys, read again further down.
        Set<String> keys = tiles.keySet();
        int cz = zoom >= 16 ? 16 : (zoom >= SNAPSHOT_ZOOM_LIMIT ? SNAPSHOT_ZOOM_LIMIT : zoom);
        String scale = String.valueOf(cz);
        double[] target = this.targetBounds;
        TileCache tileStore = this.tileStore;
        ArrayList<JSONObject> blocks = new ArrayList<>();
        List<double[]> served = new ArrayList<>();
        LinkedHashMap<String, CachedBlock> entries = tileStore.entries;
        double capturedSpan = 0.0;
        // While some tiles are not fresh, older cached blocks outside the current set fill the
        // gaps.
        if (!loadEnd) {
            // Bounds of the road blocks that are part of the current tile set.
            List<double[]> shown = new ArrayList<>();
            for (String key : keys) {
                if (key.contains(":roads:")) {
                    CachedBlock cached = entries.get(key);
                    if (cached != null) shown.add(cached.bounds);
                }
            }
            // The TreeSet gives key order, so the same cache contents always pick the same blocks.
            TreeSet<String> cachedKeys = new TreeSet<>(entries.keySet());
            List<String> candidates = new ArrayList<>();
            for (String key : cachedKeys) if (!keys.contains(key) && key.contains(":roads:")) candidates.add(key);
            int parseInt = Integer.parseInt(scale);
            // Candidates are tried in ZoomDistance order from the current band.
            candidates.sort(Comparator.comparingInt(new ZoomDistance(parseInt)));
            // Older road blocks fill holes that the current tiles do not cover yet, without overlapping each other.
            HashSet<String> reused = new HashSet<>();
            for (String key : candidates) {
                CachedBlock cached = entries.get(key);
                JSONArray block = cached.json.optJSONArray("roads");
                if (block == null || block.length() == 0) continue;
                double[] bounds = cached.bounds;
                // Intersection of the cached block with the target bounds.
                double[] part = { Math.max(bounds[0], target[0]), Math.max(bounds[1], target[1]),
                        Math.min(bounds[2], target[2]), Math.min(bounds[3], target[3]) };
                if (!(part[0] >= part[2]) && !(part[1] >= part[3])) {
                    double shownArea = 0.0;
                    for (double[] other : shown) shownArea = RouteEngine.overlapArea(part, other) + shownArea;
                    // Skips a block whose target part the current road tiles already cover, within
                    // a relative tolerance of 1e-9.
                    if (!(shownArea >= CoordinateConverter.area(part) * 0.999999999)) {
                        boolean overlaps = false;
                        // Accepted blocks must not overlap each other, so each area is drawn from
                        // at most one old block.
                        for (double[] other : served) {
                            if (RouteEngine.overlapArea(bounds, other) > 0.0) { overlaps = true; break; }
                        }
                        if (!overlaps) {
                            served.add(bounds);
                            reused.add(key);
                        }
                    }
                }
            }
            for (String key : cachedKeys) {
                if (keys.contains(key)) continue;
                CachedBlock cached = entries.get(key);
                // Adds the reused road blocks and every cached detail block outside the current
                // set that intersects the target.
                if (reused.contains(key) || key.contains(":details:") && TileCache.intersects(cached.bounds, target)) blocks.add(cached.json);
            }
        }
        current:
        for (String key : new TreeSet<>(keys)) {
            CachedBlock cached = entries.get(key);
            if (cached == null) continue;
            if (key.contains(":roads:")) {
                for (double[] other : served) {
                    // A current road block that overlaps a reused old block is left out, so the
                    // two never stack.
                    if (RouteEngine.overlapArea(cached.bounds, other) > 0.0) continue current;
                }
            }
            blocks.add(cached.json);
        }
        if (blocks.isEmpty()) {
            // dirty stays false here, so nothing is published until the next scheduleRefresh.
            refreshing = false;
            return;
        }
        DetailCorridor overlay = this.overlay;
        JSONObject published = this.lastResponse;
        // The task gets its own copy of the target bounds and the values current at this point.
        double[] focus = this.targetBounds.clone();
        long generation = this.generation;
        int queuedZoom = zoom;
        RouteEngine store = offlineStore;
        if (store != null) capturedSpan = coveredRoadArea();
        JSONObject metadata;
        try {
            // A JSONException from building the status drops this pass and clears refreshing.
            metadata = buildStatus(loadEnd);
        } catch (JSONException error) {
            refreshing = false;
            return;
        }
        // Journal bounds are sent only with a store, at zoom 8 or higher, without an overlay and
        // when both layers are complete; they are the target when every tile is fresh, and the
        // viewport otherwise.
        double[] journalBounds = store != null && queuedZoom >= EMPTY_ZOOM && overlay == null && isComplete(metadata, false)
                ? (loadEnd ? focus.clone() : viewport.clone()) : null;
        String requestedVersion;
        // The override is used when set; otherwise currentVersion.
        requestedVersion = this.versionOverride.isEmpty() ? this.currentVersion : this.versionOverride;
        long schemaVersion = tileStore.getVersion(requestedVersion);
        ViewportFetchTask task = new ViewportFetchTask(this, blocks,
                schemaVersion, loadEnd, published, metadata, focus,
                overlay, currentEpoch, generation, queuedZoom, capturedSpan, journalBounds);
        fetchExecutor.execute(task);
    }

    public final void onTileError(String key, ApiException error) {
        if (!active || closed) return;
        // An auth failure wipes the persisted offline state through clearCache.
        if (error.isAuthFailure()) clearCache();
        MapContainerView mapView = (MapContainerView) listener.view;
        MapLoadListener errorListener = mapView.mapLoadListener;
        if (errorListener != null)
            ((MapErrorCallback) errorListener).onLoadError(
                    error);
        long delay = SdkUtils.retryDelayMillis(error);
        // For a retryable non-auth error, a forced snapshot load is started so that offline data
        // can fill in.
        if (delay >= 0 && !error.isAuthFailure()) buildSnapshot(true);
        // A negative delay means no retry: the key is blocked with Long.MAX_VALUE, which
        // scheduleExpiry never picks as a wake time.
        if (delay < 0) { backoffUntil.put(key, Long.MAX_VALUE); return; }
        long now = SystemClock.elapsedRealtime();
        long until = now + delay;
        // A 429 throttles all requests, not just this key, until the deadline.
        if (error.statusCode == 429) throttleUntil = Math.max(throttleUntil, until);
        backoffUntil.put(key, until);
        RoadItem failed = tiles.get(key);
        // Retries only inside the road-wait window, below MAX_RETRIES, for a visible road tile
        // with error code 2001; a delay of 1000 ms gives a 4200 ms wait.
        if (now < retryAt && retryCount < MAX_RETRIES && failed != null && isSettledGap(failed)
                && error.code == 2001) {
            retryCount++;
            long wait = delay + RETRY_BASE_DELAY_MS;
            retryAt = now + wait; mainHandler.removeCallbacks(timeoutTask); mainHandler.postDelayed(timeoutTask, wait);
        }
        // Error code 2002 leaves the wake alarm as it is.
        if (error.code != 2002) scheduleExpiry(now);
    }

    public final void setViewport(double west, double south, double east, double north, int newZoom) {
        if (east - west > MAX_PUBLISH_SPAN || north - south > MAX_PUBLISH_SPAN) return;
        double[] bounds = { west, south, east, north };
        double[] previous = this.viewport;
        // moved is true when there was no previous view or the new one does not overlap it; it
        // resets the road-wait retry state.
        boolean moved = !(previous != null && RouteEngine.overlapArea(previous, bounds) != 0.0);
        // Before the view is ready, only the view is recorded; the tile cover is rebuilt when
        // requestTiles replays it.
        if (offlineStore != null && !viewportReady) {
            if (moved) {
                retryAt = 0;
                retryCount = 0;
                mainHandler.removeCallbacks(timeoutTask);
            }
            // Compares zoom bands capped at 14, so a change from 15 to 17 keeps the band.
            boolean zoomChanged = Math.min(14, zoom) != Math.min(14, newZoom);
            viewport = bounds;
            zoom = newZoom;
            // Zeroing lastMoveTime keeps the replayed call from projecting a pan.
            lastMoveTime = 0;
            viewportDirty = true;
            updateTimer();
            if (!zoomChanged) {
                // With an unchanged band, a view inside the last loaded cache bounds or the last
                // snapshot needs no new generation or load.
                if (lastCacheBounds != null && RouteEngine.containsBounds(lastCacheBounds, bounds)) return;
                MapPayload snapshot = lastSnapshot;
                if (snapshot != null && RouteEngine.containsBounds(snapshot.bounds, bounds)) return;
            }
            generation += 1;
            maybeBuildSnapshot();
            return;
        }
        viewportDirty = false;
        double[] previousViewport = this.viewport;
        double[] previousTarget = this.targetBounds;
        int previousZoom = this.zoom;
        long now = SystemClock.elapsedRealtime();
        viewport = bounds;
        zoom = newZoom;
        // Pan projection needs the same zoom and a recorded previous move.
        double[] last = newZoom == previousZoom && lastMoveTime != 0 ? previousViewport : null;
        long elapsed = now - lastMoveTime;
        double[] target = CoordinateConverter.expand(bounds[0], bounds[1], bounds[2], bounds[3]);
        // A quick pan extends the target bounds ahead in the direction of travel.
        if (last != null && elapsed > 0 && elapsed <= TILE_IDLE_MS) {
            double width = east - west;
            double height = north - south;
            double scaleX = (last[2] - last[0]) / width;
            double scaleY = (last[3] - last[1]) / height;
            if (!(scaleX < TILE_MIN_SCALE) && !(scaleX > TILE_MAX_SCALE) && !(scaleY < TILE_MIN_SCALE) && !(scaleY > TILE_MAX_SCALE)) {
                double dx = (west + east - last[0] - last[2]) * 0.5;
                double dy = (south + north - last[1] - last[3]) * 0.5;
                // A jump larger than one view span on an axis is not projected.
                if (!(Math.abs(dx) > width) && !(Math.abs(dy) > height)) {
                    // Example: width 0.02, a move of 0.004 east, 140 ms after the last one: speed
                    // is 3, so the east edge grows by min(0.01, 0.012) = 0.01.
                    double speed = TILE_PROJECT_MS / Math.max(80L, elapsed);
                    if (dx < width * -TILE_MIN_SPEED) {
                        // Each edge is clamped at ±180 longitude and ±85 latitude.
                        target[0] = Math.max(-180.0, target[0] - Math.min(width * 0.5, -dx * speed));
                    }
                    if (dx > width * TILE_MIN_SPEED) {
                        target[2] = Math.min(180.0, Math.min(width * 0.5, dx * speed) + target[2]);
                    }
                    if (dy < -TILE_MIN_SPEED * height) {
                        target[1] = Math.max(-85.0, target[1] - Math.min(height * 0.5, -dy * speed));
                    }
                    if (dy > height * TILE_MIN_SPEED) {
                        target[3] = Math.min(85.0, Math.min(height * 0.5, dy * speed) + target[3]);
                    }
                }
            }
        }
        this.targetBounds = target;
        boolean changed;
        try {
            changed = updateTileCover(false);
        } catch (IllegalArgumentException error) {
            viewport = previousViewport;
            targetBounds = previousTarget;
            zoom = previousZoom;
            ApiException tooLarge = new ApiException(2003, "VIEWPORT_TOO_LARGE", error.getMessage(), "");
            MapLoadListener errorListener = ((MapContainerView) listener.view).mapLoadListener;
            if (errorListener != null) {
                ((MapErrorCallback) errorListener).onLoadError(tooLarge);
            }
            return;
        }
        if (moved) {
            retryAt = 0;
            retryCount = 0;
            mainHandler.removeCallbacks(timeoutTask);
        }
        lastMoveTime = now;
        if (changed) {
            generation += 1;
            maybeBuildSnapshot();
            // The snapshot check and the redraw run only when the tile cover changed; requestTiles
            // runs in every case.
            scheduleRefresh();
        }
        requestTiles();
    }

    public final boolean hasPendingRoads() {
        // True from zoom 14 when any tile passes ConditionPredicate(1).
        return zoom >= 14 && tiles.values().stream().anyMatch(new ConditionPredicate(1, this));
    }

    public final void requestTiles() {
        // updateTimer runs before the gate so the expiry timer follows the active state even when
        // nothing is sent.
        updateTimer();
        if (!active || closed) return;
        double[] viewport = this.viewport;
        if (viewport == null || !viewportReady) return;
        if (viewportDirty) {
            // Replays the deferred view; setViewport calls requestTiles again once the view has
            // been stored.
            setViewport(viewport[0], viewport[1], viewport[2], viewport[3], this.zoom);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Reschedules the wake alarm on every pass, so a throttled or backed-off key is tried
        // again when its time comes.
        scheduleExpiry(now);
        if (now < throttleUntil) return;
        // settled means no currentVersion yet: the publication request has to be sent first, and
        // tiles go out only under pendingVersion.
        boolean settled = currentVersion.isEmpty();
        if (settled) {
            if (!warned) {
                warned = true;
                MapLoadListener loadListener = ((MapContainerView) listener.view).mapLoadListener;
            }
            if (!closed && pendingPublish == null && currentVersion.isEmpty()
                    && SystemClock.elapsedRealtime() >= backoffUntil.getOrDefault("", 0L)) {
                long currentEpoch = epoch;
                traceLog("publication-submit", "");
                try {
                    pendingPublish = requestClient.send(new DispatchAdapter(12, this), new RequestCallback(currentEpoch, this));
                } catch (IllegalStateException error) {
                    if (active) {
                        // A busy client is reported under the empty key, so the publication
                        // request is backed off like a tile.
                        onTileError("", new ApiException(2005, "CLIENT_BUSY", error.getMessage(), ""));
                    }
                }
            }
            // Tile requests continue in this state only when a publication is pending, a store
            // exists, zoom is 14 or higher, no overlay is set, and the persisted version is
            // unexpired and matches prefs.
            if (pendingPublish == null || offlineStore == null || zoom < 14 || overlay != null || version.isEmpty()
                    || expires <= System.currentTimeMillis() || !version.equals(prefs.getString("version", ""))) return;
            pendingVersion = version;
            // Keeps only settle entries whose request is still in flight.
            settle.keySet().retainAll(inFlight.keySet());
        }
        // fetchVersion itself avoids a second concurrent call through pendingFetchCall.
        if (!settled && (version.isEmpty() || expires <= System.currentTimeMillis())) fetchVersion();
        // Hold back everything but visible road tiles while the view still shows no roads.
        boolean waitForRoads = false;
        if (!settled && zoom >= 14 && overlay == null) {
            long retry = retryAt;
            // Waits only while retryAt is 0 (no wait started) or before its deadline; -1 or a
            // passed deadline turns waiting off.
            if (retry >= 0 && (retry <= 0 || now < retry)) {
                boolean snapshotCurrent = false;
                MapPayload snapshot = lastSnapshot;
                if (snapshot != null && matchesZoom(snapshot, zoom)) {
                    long wall = System.currentTimeMillis();
                    // A same-band snapshot that is still valid and contains the view makes waiting
                    // unnecessary.
                    if (wall < snapshot.timestamp && RouteEngine.containsBounds(snapshot.bounds, this.viewport)) snapshotCurrent = true;
                }
                if (!snapshotCurrent) {
                    boolean missingRoads = false;
                    boolean found = false;
                    for (RoadItem request : tiles.values()) {
                        if (!isSettledGap(request)) continue;
                        CachedBlock cached = tileStore.get(request.cacheKey);
                        JSONArray roads = cached == null ? null : cached.json.optJSONArray("roads");
                        if (roads != null && roads.length() > 0) {
                            // One cached non-empty road block ends waiting until the next move
                            // resets retryAt.
                            retryAt = -1L;
                            mainHandler.removeCallbacks(timeoutTask);
                            found = true;
                            break;
                        }
                        // Only road gaps that are not backed off count as missing.
                        if (cached == null && now >= backoffUntil.getOrDefault(request.cacheKey, 0L)) missingRoads = true;
                    }
                    if (!found && missingRoads) {
                        // Starts the RETRY_BASE_DELAY_MS window only once per wait.
                        if (retryAt == 0L) {
                            retryAt = now + RETRY_BASE_DELAY_MS;
                            mainHandler.removeCallbacks(timeoutTask);
                            mainHandler.postDelayed(timeoutTask, RETRY_BASE_DELAY_MS);
                        }
                        waitForRoads = true;
                    }
                }
            }
        }
        // Visible tiles that still need loading go to the front of the queue.
        List<RoadItem> queue = orderedTiles;
        // Visible tiles that are in tiles, not in flight and not cached move to the front in their
        // original order: [M1, V1, M2, V2] becomes [V1, V2, M1, M2].
        if (inFlight.size() < MAX_PARALLEL) {
            List<RoadItem> first = null;
            List<RoadItem> rest = null;
            for (int index = 0; index < queue.size(); index++) {
                RoadItem request = queue.get(index);
                if (request.intersects) {
                    String key = request.cacheKey;
                    if (tiles.containsKey(key) && !inFlight.containsKey(key) && tileStore.get(key) == null) {
                        if (first == null) {
                            first = new ArrayList<>();
                            rest = new ArrayList<>(queue.subList(0, index));
                        }
                        first.add(request);
                        continue;
                    }
                }
                if (rest != null) rest.add(request);
            }
            if (first != null) {
                first.addAll(rest);
                queue = first;
            }
        }
        // While waiting for roads, nothing is sent when any tile passes ConditionPredicate(0).
        List<RoadItem> candidates = waitForRoads && tiles.values().stream().anyMatch(new ConditionPredicate(0, this))
                ? Collections.emptyList() : queue;
        for (RoadItem request : candidates) {
            if (inFlight.size() >= MAX_PARALLEL) break;
            boolean prefetch = !tiles.containsKey(request.cacheKey);
            String key = request.cacheKey;
            // Skipped: keys in flight, fresh or backed off; anything but an uncached visible road
            // tile while waiting; and in settled mode, anything once 2 are in flight, any prefetch
            // and any off-screen tile.
            if (inFlight.containsKey(key) || tileStore.isFresh(key, now) || (now < backoffUntil.getOrDefault(key, 0L)
                    || waitForRoads && (prefetch || !isSettledGap(request) || tileStore.get(key) != null)
                    || settled && (inFlight.size() >= MAX_SETTLED_IN_FLIGHT || prefetch || !request.intersects))) {
                continue;
            }
            if (prefetch) {
                // A prefetch goes out only when every tile is fresh, nothing is in flight, the key
                // is not failed or cached, and the cache is below 8 MiB, 128 entries and a weight
                // of 120000.
                if (!allTilesLoaded() || !inFlight.isEmpty() || failedKeys.contains(key) || tileStore.get(key) != null) continue;
                if (tileStore.totalBytes >= 8388608L || tileStore.entries.size() >= 128 || tileStore.weight >= 120000) continue;
            }
            String kind = request.kind;
            // The limit rises to 3 for an uncached visible road tile while no visible road area is
            // cached at all.
            int limit = request.intersects && kind.equals("roads") && tileStore.get(key) == null && coveredRoadArea() == 0.0
                    ? MAX_SETTLED_IN_FLIGHT_BOLD : MAX_SETTLED_IN_FLIGHT;
            // Skips a tile once the in-flight keys picked by ConditionPredicate(5) reach the
            // limit, as long as some tile passes StaleTilePredicate.
            if (!prefetch && inFlight.keySet().stream().filter(new ConditionPredicate(5, request)).count() >= limit
                    && tiles.values().stream().anyMatch(new StaleTilePredicate(this, request, now))) {
                continue;
            }
            if (!prefetch && !warned) {
                warned = true;
                MapLoadListener loadListener = ((MapContainerView) listener.view).mapLoadListener;
            }
            long currentEpoch = epoch;
            String requestVersion = settled ? pendingVersion : currentVersion;
            String stamp;
            // The road stamp is sent only when the request version is the persisted one and has
            // not expired.
            if (requestVersion.equals(version) && expires > System.currentTimeMillis()) {
                stamp = roadStamp;
            } else {
                stamp = "";
            }
            // The same flag goes to both the fetch task and its callback.
            AtomicBoolean delivered = new AtomicBoolean();
            CachedBlock cached = tileStore.get(key);
            HashMap<String, String> params = new HashMap<>();
            ViewportState tile = request.tile;
            params.put("bbox", tile.bbox);
            params.put("zoom", String.valueOf(request.zoom));
            String paramVersion = versionOverride;
            if (paramVersion.isEmpty()) {
                paramVersion = requestVersion;
            }
            params.put("version", paramVersion);
            params.put("layer", kind);
            // Detail requests carry a schema version and mapSchema 2; road requests use -1.
            long schemaVersion = kind.equals("details") ? tileStore.getVersion(params.get("version")) : -1L;
            if (kind.equals("details")) {
                params.put("mapSchema", "2");
            }
            // Each submission gets a new token, and inFlightTokens holds the latest one for the
            // key. It is stored before send and removed again if send throws.
            Object token = new Object();
            inFlightTokens.put(key, token);
            // Detail tiles below zoom 22 ask for overflow=split.
            if (kind.equals("details") && tile.zoom < 22) {
                params.put("overflow", "split");
            }
            traceLog(request.intersects ? "submit-screen" : "submit-margin", key);
            try {
                inFlight.put(key,
                        requestClient.send(new RegionFetchTask(this, request, cached, requestVersion, schemaVersion, params, settled, delivered, stamp),
                                new FetchCallback(this, request, currentEpoch, token, settled, requestVersion, delivered, stamp)));
            } catch (IllegalStateException error) {
                inFlightTokens.remove(key);
                onTileError(key, new ApiException(2005, "CLIENT_BUSY", error.getMessage(), ""));
                // A busy client ends this pass; the error path schedules a wake for the backoff.
                return;
            }
            // While waiting for roads, only one request goes out per pass.
            if (waitForRoads) break;
        }
        // Once every tile is fresh, warned is cleared and a redraw is scheduled.
        if (allTilesLoaded() && warned) {
            warned = false;
            scheduleRefresh();
        }
        if (!settled) fetchVersion();
    }

    public final void scheduleRefresh() {
        // Needs a currentVersion; calls made while a post is pending only set dirty, so a burst
        // becomes one maybeRefresh post after 40 ms.
        if (active && !closed && !currentVersion.isEmpty()) {
            dirty = true;
            if (!paused && !refreshing && !drawScheduled) {
                drawScheduled = true;
                mainHandler.postDelayed(new ViewUpdateTask(this, 3), 40L);
            }
        }
    }

    public final void maybeBuildSnapshot() {
        if (offlineStore == null || !active || closed) return;
        // After the first publish, when all visible road tiles are cached and cover some area,
        // only overlayTask is posted, after 1500 ms and once, instead of a disk load.
        if (viewportReady && lastResponse != null && lastGeneration >= 0L) {
            boolean roadGap = false;
            for (RoadItem request : tiles.values()) {
                if (request.intersects && request.kind.equals("roads") && tileStore.get(request.cacheKey) == null) {
                    roadGap = true;
                    break;
                }
            }
            if (!roadGap && coveredRoadArea() > 0.0) {
                if (!fetchScheduled && (lastGeneration != generation || hasPendingRoads())) {
                    fetchScheduled = true;
                    mainHandler.postDelayed(overlayTask, 1500L);
                }
                return;
            }
        }
        // Otherwise the load is tried at once without force.
        buildSnapshot(false);
    }

    public final void buildSnapshot(boolean force) {
        long now = System.currentTimeMillis();
        // Loads only with a store, active and open, a view at zoom 8 or higher, no overlay, an
        // unexpired version, and a dirty view or tiles that are not all fresh.
        if (offlineStore != null && active && !closed && viewport != null && zoom >= EMPTY_ZOOM && overlay == null
                && (!paused || !viewportReady || lastResponse == null)
                && !version.isEmpty() && now < expires && (viewportDirty || !allTilesLoaded())) {
            MapPayload snapshot = lastSnapshot;
            // A same-band snapshot that is still valid and contains the view makes the load
            // unnecessary.
            if (snapshot != null && (!snapshot.hasDetails || !hasPendingRoads()) && matchesZoom(lastSnapshot, zoom)) {
                MapPayload current = lastSnapshot;
                if (now < current.timestamp && RouteEngine.containsBounds(current.bounds, viewport)) return;
            }
            // Only one load runs at a time; a request during it is replayed afterwards.
            if (running) {
                rerunPending = true;
                return;
            }
            running = true;
            long currentEpoch = epoch;
            long currentGeneration = generation;
            long expiry = expires;
            String snapshotVersion = version;
            double[] bounds = viewport.clone();
            int boundsZoom = zoom;
            String stamp = roadStamp;
            // Records the expanded bounds being loaded so that setViewport can skip new
            // generations for views inside them.
            lastCacheBounds = CoordinateConverter.expand(bounds[0], bounds[1], bounds[2], bounds[3]);
            // Takes copies of the view, version, expiry, stamp, epoch and generation as they are
            // now.
            CacheLoadTask task = new CacheLoadTask(this, snapshotVersion, expiry, bounds, boundsZoom, now, stamp,
                    currentEpoch, currentGeneration, force);
            diskExecutor.execute(task);
        }
    }

    public final void clearCache() {
        RouteEngine store = offlineStore;
        if (store == null || closed) return;
        clearVersion();
        ApiRequest fetch = pendingFetchCall;
        // Cancels any running version check before the persisted state is wiped.
        if (fetch != null) fetch.cancel();
        pendingFetchCall = null;
        // Nothing persisted or loaded means nothing to wipe.
        if (version.isEmpty() && lastSnapshot == null && metadata == null) return;
        version = "";
        roadStamp = "";
        expires = 0L;
        metadata = null;
        lastBounds = null;
        lastCacheBounds = null;
        updateTimer();
        // All prefs are removed, the road stamp included, and DispatchRunnable(18) then runs
        // against the store on the disk executor.
        prefs.edit().clear().apply();
        diskExecutor.execute(new DispatchRunnable(18, store));
        mainHandler.removeCallbacks(lazyTask);
        lastSnapshot = null;
    }

    public final void scheduleExpiry(long now) {
        long wake = throttleUntil;
        // While throttled, the wake is the end of the throttle; otherwise it is the earliest
        // future backoff, so backoffs {now+500, now+2000} wake after 500 ms.
        if (now >= wake) {
            wake = Long.MAX_VALUE;
            for (long until : backoffUntil.values()) {
                if (until > now && until < wake) wake = until;
            }
        }
        // The alarm is reposted only when the wake time changes.
        if (wake == nextWake) return;
        mainHandler.removeCallbacks(alarmTask);
        nextWake = wake;
        if (wake != Long.MAX_VALUE) mainHandler.postDelayed(alarmTask, wake - now);
    }


    public final void deactivate() {
        clearVersion();
        // A snapshot save that was requested is carried out before the flags are cleared.
        if (pendingFetch) saveSnapshot();
        pendingFetch = false;
        fetchScheduled = false;
        active = false;
        // Bumping epoch separates work started before deactivation from later work.
        epoch++; lastMoveTime = 0;
        // Removes every callback on mainHandler, alarm, timeout, redraw and overlay tasks
        // included; cleanupHandler is left alone.
        mainHandler.removeCallbacksAndMessages(null);
        nextWake = Long.MAX_VALUE;
        retryAt = 0;
        retryCount = 0;
        updateTimer();
        // A refresh cut short stays dirty, so it runs again after reactivation.
        dirty |= refreshing;
        drawScheduled = false;
        refreshing = false;
        if (pendingFetchCall != null) pendingFetchCall.cancel();
        pendingFetchCall = null;
        // Clears the load flags so that a later buildSnapshot can start a new load.
        running = false;
        rerunPending = false;
        if (pendingPublish != null) pendingPublish.cancel();
        pendingPublish = null;
        for (ApiRequest call : inFlight.values()) call.cancel();
        inFlight.clear();
        inFlightTokens.clear();
        warned = false;
    }

    public final void updateTimer() {
        long remaining = expires - System.currentTimeMillis();
        long deadline = 0L;
        // Armed only for zoom 8..13 with an unexpired version that matches currentVersion, or with
        // no currentVersion yet.
        boolean armed = active && !closed && viewport != null && zoom >= EMPTY_ZOOM && zoom < 14 && overlay == null
                && remaining > 0L && !version.isEmpty() && (currentVersion.isEmpty() || currentVersion.equals(version));
        // Once the version expires, a staleVersion equal to it is cleared so that fetchVersion can
        // run again.
        if (remaining <= 0L && !version.isEmpty() && version.equals(staleVersion)) {
            staleVersion = "";
        }
        if (armed) deadline = expires;
        boolean wasArmed = timerArmed;
        if (armed == wasArmed && deadline == timerDeadline) return;
        timerDeadline = deadline;
        if (armed != wasArmed) {
            timerArmed = armed;
        }
        mainHandler.removeCallbacks(refreshTask);
        // Reposted only when the armed state or the deadline changes; it fires when the version
        // expires.
        if (armed) mainHandler.postDelayed(refreshTask, remaining);
    }

    public final void fetchVersion() {
        // Runs with a store, when no check is pending and currentVersion is not marked stale.
        if (offlineStore != null && pendingFetchCall == null && !currentVersion.equals(staleVersion)) {
            long currentEpoch = epoch;
            String requestedVersion = currentVersion;
            try {
                HttpClient client = requestClient;
                FixCallback callback = new FixCallback(this, currentEpoch, requestedVersion, 2);
                pendingFetchCall = client.send(new InitRequest(client, 1), callback);
            } catch (IllegalStateException busy) {
                // client busy: the check is retried on the next tile request
            }
        }
    }

    public final boolean allTilesLoaded() {
        // An empty tile set counts as not loaded, so prefetch and the loaded paths stay off until
        // tiles exist.
        if (tiles.isEmpty()) return false;
        long now = SystemClock.elapsedRealtime();
        for (String key : tiles.keySet()) if (!tileStore.isFresh(key, now)) return false;
        return true;
    }

    public final double coveredRoadArea() {
        double area = 0;
        for (RoadItem request : tiles.values())
            if (request.intersects && request.kind.equals("roads")
                    && tileStore.get(request.cacheKey) != null)
                area += RouteEngine.overlapArea(request.tile.bounds, viewport);
        return area;
    }

    public final void clearVersion() {
        // Acts only in settled mode and cancels every in-flight request, since those were sent
        // under pendingVersion.
        if (pendingVersion.isEmpty()) return;
        pendingVersion = "";
        settle.clear();
        for (ApiRequest call : inFlight.values()) call.cancel();
        inFlight.clear();
        inFlightTokens.clear();
    }

    @Override
    public final void close() {
        // deactivate runs before closed is set, so its snapshot save can still run.
        deactivate();
        closed = true;
        cleanupHandler.removeCallbacksAndMessages(null);
        lastResponse = null;
        TileCache store = tileStore;
        store.entries.clear();
        store.weight = 0;
        store.totalBytes = 0L;
        store.pinnedKeys = Collections.emptySet();
        store.activeKey = "";
        store.activeVersion = -1L;
        // shutdownNow interrupts running network and publish work, while shutdown lets queued disk
        // tasks finish.
        fetchExecutor.shutdownNow();
        workerPool.shutdownNow();
        if (diskExecutor != null) diskExecutor.shutdown();
    }
}
