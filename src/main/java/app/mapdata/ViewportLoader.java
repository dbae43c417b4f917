/*
 * Loads map data for the visible area on the main thread and hands merged results to the map
 * container. setViewport validates the camera box. Region loaders pass it to their offline road
 * cache; other loaders widen it into a load area and queue a load through scheduleLoad. A
 * generation counter ties every request and callback to one load: setViewport, stop, onError and
 * the in-viewport shortcut increment it, and callbacks drop their results once isCurrent fails.
 * onError sets rate-limit and exponential backoff, and start and stop manage network monitoring.
 */
package app.mapdata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Objects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import app.cache.TileCache;
import app.geo.CoordinateConverter;
import app.routing.RouteEngine;
import app.location.DispatchRunnable;
import app.map.MapContainerView;
import app.tiles.TileGrid;
import app.map.MapLoadListener;
import app.maps.support.ApiException;
import app.maps.support.ApiRequest;
import app.maps.support.HttpClient;
import app.navigation2.NetworkMonitor;
import app.ui.MapErrorCallback;
import app.util.task.TaskDispatcher;
import cn.zalleno.mapsdk.internal.MarkerIcon;

public final class ViewportLoader implements AutoCloseable {

    public final HttpClient client;
    public final MarkerIcon listener;
    public final LayerType layer;
    public final Context context;

    public final OfflineRoadCache regionLoader;

    /**
     * Handler on the main looper; loads and retries posted here run on the main thread that
     * checkThread requires.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Tile parts keyed version:tileKey, read and expired by FeatureBatchTask.
     */
    public final TileCache featureCache = new TileCache(4, (byte) 0);
    /**
     * Region responses kept as a list, oldest first, trimmed by RegionResponseCallback.
     */
    public final TileCache regionCache = new TileCache(5, (byte) 0);

    /**
     * Widened load area from the last setViewport; start loads at once when it is set.
     */
    public double[] pendingBbox;

    /**
     * Area and zoom of the last delivered result; setViewport skips a reload while the viewport
     * stays inside it.
     */
    public double[] deliveredBbox;
    public int zoomOfDelivered;

    public int lastZoom;
    public JSONObject lastResponse;
    /**
     * Load token: new loads, stop and errors increment it, and callbacks compare their captured
     * value through isCurrent.
     */
    public long generation;
    public boolean started;


    /**
     * Tile requests sent by FeatureBatchTask, cancelled together in cancelRequests.
     */
    public final ArrayList inFlight = new ArrayList();
    /**
     * Uptime millis at which loadRunnable is due; Long.MAX_VALUE means nothing is queued.
     */
    public long scheduledAt = Long.MAX_VALUE;
    public int failureCount;
    public boolean failed;
    /**
     * Uptime millis before which scheduleLoad will not run a load, set by rate-limit errors.
     */
    public long backoffUntil;


    public NetworkMonitor networkCallback;
    public NetworkState networkState;


    public double[] previousBbox;
    /**
     * Raw viewport from the latest setViewport; PendingResult compares it, with zoomOfLastRequest,
     * against what it delivered to detect a moved camera.
     */
    public double[] lastBbox;
    public int zoomOfPrevious;
    public int zoomOfLastRequest;
    /**
     * elapsedRealtime of the last delivery, used for the two-minute reuse window.
     */
    public long lastLoadTime;
    public ConnectivityManager connectivityManager;
    public ApiRequest regionRequest;
    public ApiRequest featureRequest;
    public final DispatchRunnable loadRunnable = new DispatchRunnable(19, this);
    public final TaskDispatcher retryRunnable = new TaskDispatcher(9, this);
    public boolean closed;

    public ViewportLoader(Context context, HttpClient client, LayerType layer, MarkerIcon listener) {
        // The application context is kept, so the loader does not hold on to an Activity context.
        this.context = context.getApplicationContext();
        this.client = (HttpClient) Objects.requireNonNull(client);
        this.layer = (LayerType) Objects.requireNonNull(layer);
        this.listener = listener;
        // Only region loaders get an offline road cache; setViewport and the render-mode calls
        // route through it when present.
        this.regionLoader = layer == LayerType.REGION ? new OfflineRoadCache(this.context, client, listener) : null;
    }

    public final void setViewport(double minLon, double minLat, double maxLon, double maxLat, int zoom) {
        checkThread();

        if (zoom < 0 || zoom > 24) {
            throw new IllegalArgumentException("Camera zoom must be 0–24");
        }

        // Tile zoom is clamped to 8–22: zoom 5 becomes 8 and zoom 23 becomes 22.
        int tileZoom = Math.max(8, Math.min(22, zoom));

        // Every bound must be finite, inside the world range and strictly ordered, or the call
        // throws before any state changes.
        if (Double.isInfinite(minLon) || Double.isNaN(minLon)
                || Double.isInfinite(minLat) || Double.isNaN(minLat)
                || Double.isInfinite(maxLon) || Double.isNaN(maxLon)
                || Double.isInfinite(maxLat) || Double.isNaN(maxLat)
                || minLon < -180.0 || maxLon > 180.0
                || minLat < -90.0 || maxLat > 90.0
                || minLon >= maxLon || minLat >= maxLat) {
            throw new IllegalArgumentException("Invalid WGS84 viewport");
        }

        OfflineRoadCache regionLoader = this.regionLoader;
        if (regionLoader != null) {
            regionLoader.setViewport(minLon, minLat, maxLon, maxLat, tileZoom);
            return;
        }

        lastZoom = tileZoom;
        // The load zoom caps at 15, so camera zooms 15 to 22 share one load zoom and can reuse one
        // delivered area.
        int loadOffset = Math.min(tileZoom, 15);
        double centerLon = (minLon + maxLon) / 2.0;
        double centerLat = (minLat + maxLat) / 2.0;
        // The load area is the centre plus or minus 0.7 of each span, kept between 2e-5 and 0.99
        // degrees, or 0.039 from load zoom 14 up. Example: 10.00–10.02 at zoom 16 gives offset
        // 0.014 and loads 9.996–10.024.
        double maxOffset = loadOffset < 14 ? 0.99 : 0.039;
        double lonOffset = Math.min(maxOffset, Math.max(2.0E-5, (maxLon - minLon) * 0.7));
        double latOffset = Math.min(maxOffset, Math.max(2.0E-5, (maxLat - minLat) * 0.7));
        double[] loadingBbox = new double[]{
                Math.max(-180.0, centerLon - lonOffset), Math.max(-90.0, centerLat - latOffset),
                Math.min(180.0, lonOffset + centerLon), Math.min(90.0, centerLat + latOffset)
        };
        // These are stored before the early returns below, so start and delivery see the newest
        // viewport even when no load is issued.
        this.pendingBbox = loadingBbox;
        this.zoomOfLastRequest = loadOffset;
        this.lastBbox = new double[]{minLon, minLat, maxLon, maxLat};

        // Requests already in flight cover most of the new viewport
        if (hasPendingRequests() && this.zoomOfPrevious == loadOffset) {
            double[] prevBbox = this.previousBbox;
            double[] newBbox = new double[]{minLon, minLat, maxLon, maxLat};
            if (prevBbox != null && RouteEngine.overlapArea(prevBbox, newBbox) >= CoordinateConverter.area(newBbox) * 0.5
                    && CoordinateConverter.area(prevBbox) <= CoordinateConverter.area(newBbox) * 4.0) {
                return;
            }
        }

        // The viewport still lies inside a recent, not much larger delivered area
        if (!hasPendingRequests() && !this.failed) {
            double[] delivered = this.deliveredBbox;
            if (delivered != null && this.zoomOfDelivered == loadOffset) {
                double deliveredWidth = delivered[2] - delivered[0];
                double deliveredArea = (delivered[3] - delivered[1]) * deliveredWidth;
                double loadingWidth = loadingBbox[2] - loadingBbox[0];
                // Reuse only if the delivered area is at most four times the new load area and
                // less than two minutes old.
                if (deliveredArea <= (loadingBbox[3] - loadingBbox[1]) * loadingWidth * 4.0
                        && SystemClock.elapsedRealtime() - this.lastLoadTime < 120000L) {
                    double[] current = this.deliveredBbox;
                    if (minLon >= current[0] && minLat >= current[1] && maxLon <= current[2] && maxLat <= current[3]) {
                        // The generation is still incremented and queued work cancelled, so a load
                        // queued by an earlier move cannot replace data that already covers this
                        // view.
                        this.generation += 1L;
                        this.handler.removeCallbacks(this.loadRunnable);
                        this.scheduledAt = Long.MAX_VALUE;
                        this.cancelRequests();
                        this.failureCount = 0;
                        return;
                    }
                }
            }
        }

        // A fresh load makes older callbacks stale. Without started only the fields change, and
        // start later queues the load.
        this.generation += 1L;
        this.cancelRequests();
        this.failureCount = 0;
        if (this.started) {
            this.scheduleLoad(300L);
        }
    }

    /**
     * Switches the offline road cache to another detail corridor. Passing the same object again
     * does nothing. Otherwise the cache's generation is incremented, and its tile cover, snapshot,
     * refresh and tile requests are redone in that order.
     */
    public final void setRenderMode(DetailCorridor location) {
        checkThread();

        OfflineRoadCache regionLoader = this.regionLoader;
        if (regionLoader != null && regionLoader.overlay != location) {
            regionLoader.overlay = location;
            regionLoader.generation += 1L;
            regionLoader.updateTileCover(true);
            regionLoader.maybeBuildSnapshot();
            regionLoader.scheduleRefresh();
            regionLoader.requestTiles();
        }
    }

    /**
     * Pauses or resumes the offline road cache; without one, or when the state is unchanged,
     * nothing happens. On resume, a pending dirty refresh starts unless one is already running,
     * and tiles are requested again on any change.
     */
    public final void setInteractive(boolean paused) {
        checkThread();

        OfflineRoadCache regionLoader = this.regionLoader;
        if (regionLoader != null) {
            boolean isPlacemarkHovered = regionLoader.paused;
            if (paused != isPlacemarkHovered) {
                regionLoader.paused = paused;
                if (!paused) {
                    boolean hasHeartbeat = regionLoader.dirty;
                    if (hasHeartbeat) {
                        boolean isBusy = regionLoader.refreshing;
                        if (!isBusy) {
                            regionLoader.maybeRefresh();
                        }
                    }
                }

                regionLoader.requestTiles();
            }
        }
    }


    /**
     * Queues detail tiles for results at load zoom 15 and above, then runs the first batch at
     * once. Lower zooms get an empty queue, so the batch completes the result straight away. The
     * tile zoom is one below the given zoom, kept in 16–20: 18 gives 17, 15 gives 16.
     */
    public final void loadFeatures(PendingResult result, HashMap map, int zoom) {
        ArrayDeque queued = new ArrayDeque();
        if (result.zoom >= 15) {
            int proposedZoom = Math.max(16, Math.min(20, zoom - 1));
            queued.addAll(TileGrid.cover(result.bbox, proposedZoom, 16).tiles());
        }
        // Counter of requests in flight, shared by reference with the batch task and its request
        // listeners.
        int[] intArray = {0};

        String combinedVersion = (String)map.get("version");
        new FeatureBatchTask(this, result, intArray, queued, combinedVersion, map).run();
    }

    /**
     * Uses uptimeMillis because Handler delays count on that clock. Example: a delay of 300 with 5
     * s of backoff left waits 5000 ms. If a load is already due sooner, the call changes nothing.
     */
    public final void scheduleLoad(long delay) {
        // Respect any pending backoff and keep only the earliest scheduled load
        long wait = Math.max(delay, Math.max(0L, backoffUntil - SystemClock.uptimeMillis()));
        long runAt = SystemClock.uptimeMillis() + wait;
        if (runAt >= scheduledAt) {
            return;
        }
        Handler handler = this.handler;
        DispatchRunnable task = loadRunnable;
        handler.removeCallbacks(task);
        scheduledAt = runAt;
        handler.postDelayed(task, wait);
    }


    /**
     * Starts loading and network monitoring; a second call before stop does nothing.
     */
    public final void start() {
        checkThread();
        if (this.started) {
            return;
        }
        this.started = true;
        // retryRunnable first runs after 15 s; stop removes it together with every other handler
        // callback.
        handler.postDelayed(retryRunnable, 15000L);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when a network appeared or became validated since the last reading; on the
        // very first start there is no earlier reading, so it is false.
        boolean state = refreshNetwork();
        OfflineRoadCache regionLoader = this.regionLoader;
        if (regionLoader != null) {
            if (state) {
                // A new network clears the road cache's backoff entries, so tiles are requested
                // again at once.
                regionLoader.backoffUntil.clear();
                regionLoader.requestTiles();
            }

            regionLoader.active = true;
            Handler handler = regionLoader.mainHandler;
            MapRefreshTask stabilizeTask = regionLoader.settleTask;
            handler.removeCallbacks(stabilizeTask);
            // The settle task is removed before posting, so only one copy stays pending.
            handler.postDelayed(stabilizeTask, 15000L);
            long currentTime = SystemClock.elapsedRealtime();
            // A refresh is scheduled only when the cache is dirty, the request client stays valid
            // for more than 5 s, and some cached tile matches the predicate at the current time.
            if (regionLoader.dirty && regionLoader.requestClient.expiresAtMillis() > System.currentTimeMillis() + 5000L
                    && regionLoader.tiles.keySet().stream().anyMatch(new CachedBlockPredicate(regionLoader, currentTime))) {
                regionLoader.scheduleRefresh();
            }

            ViewUpdateTask controller = regionLoader.lazyTask;
            // The lazy view task runs now, then is posted again for the snapshot's timestamp when
            // a snapshot exists; past timestamps post with zero delay.
            controller.run();
            if (regionLoader.lastSnapshot != null) {
                handler.removeCallbacks(controller);
                MapPayload tiles = regionLoader.lastSnapshot;
                if (tiles != null) {
                    handler.postDelayed(controller, Math.max(0L, tiles.timestamp - System.currentTimeMillis()));
                }
            }
            regionLoader.maybeBuildSnapshot();
            regionLoader.requestTiles();
        } else if (state && failed) {
            failureCount = 0;
        }

        NetworkMonitor callbackValue = networkCallback = new NetworkMonitor(1, this);

        try {
            // API 24 and later follow the system default network; older versions register through
            // a network request filter.
            if (Build.VERSION.SDK_INT >= 24) {
                connectivityManager.registerDefaultNetworkCallback(callbackValue);
            } else {
                NetworkRequest request = new NetworkRequest.Builder().addCapability(12).build();
                connectivityManager.registerNetworkCallback(request, networkCallback);
            }
        } catch (RuntimeException exception) {
            // If registration fails, monitoring stays off and stop skips unregistering.
            networkCallback = null;
        }

        // A viewport set before start is loaded without the usual delay.
        if (pendingBbox != null) {
            scheduleLoad(0L);
        }
    }



    /**
     * Cancels all queued and running work; it does nothing once closed, which is why close calls
     * it first. Incrementing the generation makes late callbacks stale, and every handler callback
     * is removed, including the retry and load tasks.
     */
    public final void stop() {
        boolean isClosed = closed;
        if (!isClosed) {
            checkThread();
            started = false;
            generation += 1L;
            handler.removeCallbacksAndMessages(null);
            scheduledAt = Long.MAX_VALUE;
            cancelRequests();
            OfflineRoadCache regionLoader = this.regionLoader;
            if (regionLoader != null) {
                regionLoader.deactivate();
            }

            ConnectivityManager manager = connectivityManager;
            if (manager != null) {
                NetworkMonitor callback = networkCallback;
                if (callback != null) {
                    try {
                        // Failures to unregister are ignored; the references below are cleared
                        // either way.
                        manager.unregisterNetworkCallback(callback);
                    } catch (RuntimeException exception) {
                    }
                }
            }

            networkCallback = null;
            connectivityManager = null;
        }
    }

    /**
     * Re-reads the active network and reports whether a new or newly validated network appeared.
     */
    public final boolean refreshNetwork() {
        ConnectivityManager manager = connectivityManager;
        // Stays UNKNOWN when there is no manager or the query throws a SecurityException.
        NetworkState state = NetworkState.UNKNOWN;
        if (manager != null) {
            try {
                Network network = manager.getActiveNetwork();
                NetworkCapabilities capabilities;
                if (network == null) {
                    capabilities = null;
                } else {
                    capabilities = connectivityManager.getNetworkCapabilities(network);
                }

                // A network counts only with the internet capability; without it the network is
                // dropped and validated is false.
                boolean connected = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                network = connected ? network : null;
                state = new NetworkState(network, connected, connected && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            } catch (SecurityException exception) {
            }
        }

        NetworkState previous = networkState;
        networkState = state;
        OfflineRoadCache regionLoader = this.regionLoader;
        // When an offline store exists, the road cache's readiness follows connectivity, and
        // losing connectivity builds a snapshot.
        if (regionLoader != null && regionLoader.offlineStore != null && !(regionLoader.viewportReady = state.connected)) {
            regionLoader.maybeBuildSnapshot();
        }

        if (previous != null) {
            Network network = state.network;
            // Returns true for a different network or for the same one newly validated; no
            // network, or no earlier reading, gives false.
            if (network != null && (!network.equals(previous.network) || state.validated && !previous.validated)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stops first, while closed is still false, because stop does nothing once closed; that stop
     * also requires the main thread. Then closed is set so checkThread rejects later calls, and
     * both caches are emptied along with their size totals.
     */
    @Override
    public final void close() {
        if (this.closed) {
            return;
        }
        this.stop();
        OfflineRoadCache regionLoader = this.regionLoader;
        if (regionLoader != null) {
            regionLoader.close();
        }

        this.closed = true;
        this.pendingBbox = null;
        this.deliveredBbox = null;
        this.lastResponse = null;
        TileCache featureCache = this.featureCache;
        ((LinkedHashMap) featureCache.entries).clear();
        featureCache.totalSize = 0;
        TileCache regionCache = this.regionCache;
        ((ArrayList) regionCache.entries).clear();
        regionCache.totalSize = 0;
    }

    /**
     * Cancels the region, detail and tile requests and forgets them. The generation is not changed
     * here; callers increment it so callbacks already queued are dropped.
     */
    public final void cancelRequests() {
        ApiRequest region = this.regionRequest;
        if (region != null) {
            region.cancel();
        }

        ApiRequest feature = this.featureRequest;
        if (feature != null) {
            feature.cancel();
        }

        this.regionRequest = null;
        this.featureRequest = null;
        ArrayList inFlight = this.inFlight;
        for (ApiRequest request : (ArrayList<ApiRequest>) inFlight) {
            request.cancel();
        }

        inFlight.clear();
    }

    /**
     * Guards the public entry points: main thread only, and never after close.
     */
    public final void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Call viewport loader on main thread");
        }
        if (this.closed) {
            throw new IllegalStateException("Viewport loader closed");
        }
    }

    /**
     * A captured generation is current only while started and not closed; any later increment
     * makes it stale.
     */
    public final boolean isCurrent(long value) {
        return this.started && !this.closed && value == this.generation;
    }

    /**
     * Marks the failure, makes the current load stale and notifies the map listener, then decides
     * on a retry.
     */
    public final void onError(ApiException error) {
        failed = true;
        long requestGeneration = generation += 1L;
        cancelRequests();
        MapLoadListener mapListener = ((MapContainerView) listener.container).mapLoadListener;
        if (mapListener != null) {
            ((MapErrorCallback) mapListener).onLoadError(error);
        }

        // Retries only if the loader is still started and the listener left the generation alone;
        // a listener that starts a new load takes precedence.
        if (!isCurrent(requestGeneration)) {
            return;
        }

        // Rate limited: wait for the server-provided delay, or one minute
        if (error.statusCode == 429) {
            long now = SystemClock.uptimeMillis();
            long retryAfter = error.retryAfterMillis;
            // Example: a retry-after of 500 ms still waits 1 s, and a negative value waits 60 s.
            backoffUntil = Math.max(1000L, retryAfter < 0L ? 60000L : retryAfter) + now;
            handler.removeCallbacks(loadRunnable);
            scheduledAt = Long.MAX_VALUE;
            // The queued load is cleared first because scheduleLoad keeps only an earlier time,
            // and the backed-off load is later.
            scheduleLoad(0L);
            return;
        }

        // Only error code 2001, CLIENT_BUSY, and HTTP errors whose message mentions 503 are
        // retried; other errors schedule nothing. Retry delays are 2, 4, 8 and 16 s, then 30 s
        // from the fifth failure on. failureCount grows after each use, and a delivery resets it.
        if (error.code != 2001) {
            String kind = error.errorCode;
            if (!"CLIENT_BUSY".equals(kind) && (!"HTTP_ERROR".equals(kind) || !error.getMessage().contains("503"))) {
                return;
            }
        }

        // Exponential backoff for transient failures, capped at 30 seconds
        scheduleLoad(Math.min(30000L, 2000L << Math.min(failureCount++, 4)));
    }

    /**
     * True while a region, detail or tile request is outstanding; setViewport uses it to choose
     * between in-flight and delivered data.
     */
    public final boolean hasPendingRequests() {
        return this.regionRequest != null || this.featureRequest != null || !this.inFlight.isEmpty();
    }
}
