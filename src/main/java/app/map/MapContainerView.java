package app.map;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.MapLibre;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.FeatureCollection;

import app.map2.CopyrightView;
import app.map2.QuietMapView;
import app.mapdata.DetailCorridor;
import app.mapdata.ViewportLoader;
import app.maps.support.ApiException;
import app.maps.support.CoordinateSystem;
import app.maps.support.HttpClient;
import app.maps.support.SdkUtils;
import app.delivery.ui.NamedThreadFactory;
import app.delivery.ui.OfflineSaveTask;
import app.delivery.ui.Strings;
import app.location.DispatchRunnable;
import app.tasks.DirectExecutor;
import app.util.ThemeHelper;
import app.util.LocaleUtils;
import app.ui.MapErrorCallback;
import cn.zalleno.mapsdk.internal.EmptyGeoJson;
import cn.zalleno.mapsdk.internal.MarkerIcon;

public class MapContainerView extends FrameLayout {
    /**
     * Single worker thread shared by the loader and each FeatureCollectionTask; destroyMap shuts
     * it down with shutdownNow.
     */
    public final ExecutorService executor;
    public final Handler mainHandler;
    /**
     * This class writes version, request, pendingTask, fallbackTask, started, deferred and closed
     * only inside synchronized (loader) blocks.
     */
    public final VersionedExecutor loader;
    public final QuietMapView mapView;
    public final CopyrightView copyrightView;
    public final ArrayList attachedItems;
    /**
     * Debounced viewport work: scheduleRefresh removes and reposts it with a 120 ms delay, so a
     * burst of calls leaves a single run.
     */
    public final ModeRunnable deferredRefresh;

    public MapController map;
    public MapLibreMap mapLibreMap;
    public ViewportLoader renderer;
    public HttpClient serviceClient;
    public MapLoadListener mapLoadListener;
    public DetailCorridor detailCorridor;
    public JSONObject lastFilter;
    public boolean filterForced;
    /**
     * Raised by destroy, pause and each setter that discards loaded data; applyFilter captures the
     * current value into its GeoJsonConsumer.
     */
    public long revision;
    public boolean visible;
    public boolean resumed;
    public boolean created;
    public boolean destroyed;
    /**
     * Gates createRenderer; it becomes true when a default client exists, a service client is set,
     * or auto-load is enabled.
     */
    public boolean providerReady;


    public MapContainerView(Context context) {
        super(context, null);
        mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
        loader = new VersionedExecutor(
                executor,
                new ForwardingConsumer(1, mainHandler),
                new CloseConsumer());
        deferredRefresh = new ModeRunnable(MapContainerView.this, 0);
        new JSONArray();
        attachedItems = new ArrayList<>();
        MapLibre.getInstance(context);
        MapLibre.getInstance(context);
        var mapOpts = MapLibreMapOptions.createFromAttributes(context)
                .textureMode(true)
                .logoEnabled(false)
                .attributionEnabled(false);
        mapView = new QuietMapView(context, mapOpts);
        addView(mapView, new LayoutParams(-1, -1));
        // defaultClient is read under the SdkUtils class lock, and the client is fetched only when
        // one already exists.
        synchronized (SdkUtils.class) {
            if (SdkUtils.defaultClient != null) providerReady = true;
        }
        if (providerReady) serviceClient = SdkUtils.getDefaultClient(context);
        String language;
        if (serviceClient == null) {
            Resources res = context.getResources();
            Configuration config = res.getConfiguration();
            Locale locale = null;
            if (Build.VERSION.SDK_INT >= 24) {
                var locales = config.getLocales();
                if (!locales.isEmpty()) locale = LocaleUtils.firstLocale(locales);
            } else locale = config.locale;
            language = locale == null ? null : locale.toLanguageTag();
        } else language = serviceClient.language;
        copyrightView = new CopyrightView(context, language);
        // Converts an 8 dp margin to pixels; at density 2.625 this gives 8 × 2.625 = 21 px.
        int gap = Math.round(8.0f * getResources().getDisplayMetrics().density);
        // -2 is WRAP_CONTENT and 85 is Gravity.BOTTOM | Gravity.RIGHT (80 | 5), one of the two
        // positions setCopyrightPosition accepts.
        LayoutParams copyrightParams = new LayoutParams(-2, -2, 85);
        copyrightParams.setMargins(gap, gap, gap, gap);
        addView(copyrightView, copyrightParams);
    }


    /**
     * Does nothing unless the provider is ready, the map exists and no renderer is present, so
     * repeated calls add nothing; otherwise it builds the renderer, copies the visible and resumed
     * state into it, and loads the current viewport.
     */
    public final void createRenderer() {
        if (providerReady && map != null && renderer == null) {
            // LayerType is qualified because the inherited View.LayerType would shadow an import.
            renderer =
                    new ViewportLoader(
                            getContext(), serviceClient, app.mapdata.LayerType.REGION, new MarkerIcon(0xf, this));
            renderer.setRenderMode(detailCorridor);
            map.pendingIconUpdate = new ModeRunnable(this, 2);
            renderer.setInteractive(visible);
            if (resumed) renderer.start();
            refreshViewport();
        }
    }

    /**
     * Ignored while inactive; when the map is dirty, the renderer is made interactive at once,
     * before the delayed refresh runs.
     */
    public final void scheduleRefresh() {
        if (visible) {
            if (renderer != null && map != null && map.dirty) renderer.setInteractive(true);
            mainHandler.removeCallbacks(deferredRefresh);
            mainHandler.postDelayed(deferredRefresh, 120);
        }
    }

    public final void ensureUsable() {
        // The thread check comes first, so a background call fails the same way whether or not the
        // map is destroyed.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Call on the main thread");
        }
        if (destroyed) {
            throw new IllegalStateException("Map destroyed");
        }
    }


    /**
     * While the view is active, loader.deferred is true and the preparer is disabled; going
     * inactive runs any pendingTask inside the lock, clears both stored tasks, and asks the
     * preparer to dispatch an update.
     */
    public final void setActive(boolean active) {
        visible = active;
        mainHandler.removeCallbacks(deferredRefresh);
        synchronized (loader) {
            loader.deferred = active;
            if (!active) {
                // Hand over a result that was held back while inactive.
                Runnable pending = loader.pendingTask;
                if (pending != null) {
                    loader.pendingTask = null;
                    loader.fallbackTask = null;
                    pending.run();
                }
            }
        }
        if (map != null) {
            PlaceMarkerPreparer preparer = map.iconCache;
            preparer.disabled = active;
            if (!active) preparer.dispatchUpdate();
        }
        if (renderer != null) {
            // The renderer is interactive only when the view is active and the map reports dirty
            // data.
            boolean wantInteract = active && map != null && map.dirty;
            renderer.setInteractive(wantInteract);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    public final void applyFilter(JSONObject filter, boolean skipNetwork) {
        // The forced state sticks for the same filter object: applyFilter(f, true) followed by
        // applyFilter(f, false) leaves filterForced true, while applyFilter(g, false) sets it
        // false. Identity, not equals, decides which case applies.
        filterForced = lastFilter == filter ? filterForced || skipNetwork : skipNetwork;
        lastFilter = filter;
        long currentRevision = revision;
        // map must be non-null here; resumeMap checks this before calling.
        MapController controller = map;
        GeoJsonConsumer onReady =
                new GeoJsonConsumer(MapContainerView.this, currentRevision, filter, skipNetwork);
        controller.checkMainThread();
        controller.checkMainThread();
        controller.updateTheme(false);
        boolean night = controller.appliedTheme == ThemeMode.NIGHT;
        PlaceMarkerPreparer preparer = controller.iconCache;
        // The task gets a copy, so later changes to artCache do not reach it.
        LinkedHashMap<String, String> imageNames = new LinkedHashMap<>(preparer.artCache);
        boolean paused = preparer.paused;
        boolean notLoaded = !controller.pendingRedraw;
        FeatureCollectionTask requestTask = new FeatureCollectionTask(
                controller, filter, notLoaded, onReady, imageNames, night, paused, executor);
        LayerLoader onSuccess = new LayerLoader(MapContainerView.this, filter, skipNetwork);
        ForwardingConsumer onError =
                new ForwardingConsumer(0, MapContainerView.this);
        synchronized (loader) {
            // After destroyMap sets closed, requests are dropped without error.
            if (!loader.closed) {
                // Each request gets the next version, for example 5 becomes 6; the replaced
                // request's fallbackTask runs first and any held-back pendingTask is discarded.
                long version = loader.version += 1L;
                Runnable cancel = loader.fallbackTask;
                if (cancel != null) cancel.run();
                loader.pendingTask = null;
                loader.fallbackTask = null;
                loader.request = new OfflineSaveTask(loader, requestTask, version, onSuccess, onError);
                // Only the first request queues a DispatchRunnable; while started is true, later
                // requests just replace loader.request.
                if (!loader.started) {
                    loader.started = true;
                    loader.executor.execute(new DispatchRunnable(2, loader));
                }
            }
        }
    }

    public final void createMap(Bundle savedInstanceState) {
        ensureUsable();
        if (created) {
            throw new IllegalStateException("onCreate already called");
        }
        // The coordinate mode stored in saved state must match the current one; with no client and
        // no saved key, both sides are "WGS84" and the check passes.
        var expected =
                serviceClient == null
                        ? "WGS84"
                        : ((CoordinateSystem) serviceClient.options.value).name();
        if (savedInstanceState != null) {
            var saved =
                    savedInstanceState.getString("zalleno.coordinateSystem", "WGS84");
            if (!expected.equals(saved)) throw new IllegalStateException("Saved map uses another coordinate mode");
        }
        // created is set before mapView.onCreate, so from here on setServiceClient refuses
        // coordinate changes.
        created = true;
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new MapReadyCallback(this, savedInstanceState));
    }

    public final void destroyMap() {
        // Checked before ensureUsable, which throws on a destroyed map, so a second call returns
        // quietly.
        if (destroyed) return;
        ensureUsable();
        revision++;
        // Closing the loader under its lock turns later applyFilter calls into no-ops.
        synchronized (loader) {
            loader.invalidate();
            loader.closed = true;
        }
        mainHandler.removeCallbacksAndMessages(null);
        // shutdownNow drops queued tasks and interrupts a running one.
        executor.shutdownNow();
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        new JSONArray();
        if (map != null) {
            map.mainHandler.removeCallbacksAndMessages(null);
            map.gestureListener = null;
            map.pendingIconUpdate = null;
            map.pendingLabel = null;
            map.trackingEnabled = false;
            map.checkMainThread();
            map.checkMainThread();
            MapLibreMap mapLibre = map.map;
            Style style = mapLibre.getStyle();
            if (style != null) {
                // The selection source is emptied rather than removed.
                GeoJsonSource source = (GeoJsonSource) style.getSource("selected-map-area");
                if (source != null) {
                    source.setGeoJson(EmptyGeoJson.COLLECTION);
                }
            }
            // These lists are expected to be empty here; any element is an error.
            Iterator overlays = new ArrayList<>(map.markers).iterator();
            if (overlays.hasNext()) {
                Strings.requireNull(overlays.next());
                throw null;
            }
            Iterator extras = new ArrayList<>(map.overlays).iterator();
            if (extras.hasNext()) {
                Strings.requireNull(extras.next());
                throw null;
            }
            // Each loop iterates a copy because remove() or dispose() may change the source
            // collection; MarkerHandle.remove, for one, deletes itself from markerHandles.
            for (Object shape : new ArrayList<>(map.shapes)) {
                ((PolygonWrapper) shape).remove();
            }
            for (Object marker : new ArrayList<>(map.markerHandles.values())) {
                ((MarkerHandle) marker).remove();
            }
            for (Object line : new ArrayList<>(map.polylineHandles)) {
                ((PolylineWrapper) line).remove();
            }
            for (Object layer : new ArrayList<>(map.accuracyOverlays)) {
                ((CircleOverlay) layer).dispose();
            }
            map.overlayManager = null;
            map.mapLongClickListener = null;
            PlaceMarkerPreparer preparer = map.iconCache;
            // The pending batch is closed, then the preparer is reset and its name cache emptied,
            // so no image names outlive the map.
            ImageBatch pending = preparer.pendingResult;
            if (pending != null) pending.close();
            preparer.reset();
            preparer.artCache.clear();
            map.markerClickListener = null;
            map.infoWindowListener = null;
            mapLibre.setOnInfoWindowClickListener(null);
            mapLibre.setInfoWindowAdapter(null);
            map.destroyed = true;
            mapLibre.cancelTransitions();
        }
        destroyed = true;
        attachedItems.clear();
        mapView.onDestroy();
        map = null;
    }

    public MapController getMap() {
        ensureUsable();
        return map;
    }

    public final void pauseMap() {
        // Bumps revision, invalidates the loader and drops any half-installed image batch, then
        // goes inactive and stops tracking and the renderer before pausing the view.
        ensureUsable();
        resumed = false;
        revision++;
        loader.invalidate();
        if (map != null) {
            PlaceMarkerPreparer preparer = map.iconCache;
            ImageBatch pending = preparer.pendingResult;
            if (pending != null) pending.close();
            preparer.reset();
        }
        setActive(false);
        if (map != null) map.setTracking(false);
        if (renderer != null) renderer.stop();
        mapView.onPause();
    }

    public final void resumeMap() {
        // The view resumes before tracking and the renderer restart. The last filter is then
        // reapplied with its remembered forced flag, which stays unchanged because the same object
        // is passed.
        ensureUsable();
        resumed = true;
        mapView.onResume();
        if (map != null) map.setTracking(true);
        if (renderer != null) {
            renderer.start();
            refreshViewport();
        }
        if (map != null && lastFilter != null) applyFilter(lastFilter, filterForced);
    }

    public final void refreshViewport() {
        // Skipped before the renderer or map exists and while the view has no size.
        if (renderer == null || mapLibreMap == null) return;
        if (getWidth() == 0 || getHeight() == 0) return;
        var bounds = mapLibreMap.getProjection().getVisibleRegion().latLngBounds;
        try {
            renderer.setViewport(
                    bounds.getLonWest(),
                    bounds.getLatSouth(),
                    bounds.getLonEast(),
                    bounds.getLatNorth(),
                    Math.max(8, Math.min(22, (int) mapLibreMap.getCameraPosition().zoom)));
        } catch (IllegalArgumentException ex) {
            // A rejected viewport is reported to the load listener as error 2003 instead of being
            // thrown.
            MapLoadListener listener = mapLoadListener;
            if (listener != null) {
                ((MapErrorCallback) listener).onLoadError(
                        new ApiException(2003, "INVALID_VIEWPORT", ex.getMessage(), ""));
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (map != null) map.updateTheme(true);
        else copyrightView.applyTheme(ThemeHelper.isNightMode(getContext()));
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are ignored, matching the guard in refreshViewport; the work is posted to run
        // later on the UI thread rather than inside onSizeChanged.
        if (w > 0 && h > 0) {
            post(new ModeRunnable(this, 1));
        }
    }

    public void setAutoLoadEnabled(boolean enabled) {
        ensureUsable();
        revision++;
        loader.invalidate();
        if (map != null) {
            PlaceMarkerPreparer preparer = map.iconCache;
            ImageBatch pending = preparer.pendingResult;
            if (pending != null) pending.close();
            preparer.reset();
        }
        // providerReady is set before createRenderer, which requires it.
        providerReady = enabled;
        if (!enabled) {
            // Disabling forgets the last filter, so resumeMap will not reapply it, and closes the
            // renderer.
            lastFilter = null;
            if (map != null) map.pendingIconUpdate = null;
        }
        if (!enabled) {
            if (renderer != null) {
                renderer.close();
            }
            renderer = null;
        } else {
            if (serviceClient == null) {
                serviceClient = SdkUtils.getDefaultClient(getContext());
            }
            String lang = serviceClient.language;
            copyrightView.setLanguage(lang);
            createRenderer();
        }
    }

    public void setCopyrightPosition(int gravity) {
        ensureUsable();
        // Only BOTTOM|LEFT (83) and BOTTOM|RIGHT (85) are accepted.
        if (gravity != (Gravity.BOTTOM | Gravity.LEFT) && gravity != (Gravity.BOTTOM | Gravity.RIGHT)) {
            throw new IllegalArgumentException("Copyright position must be bottom-left or bottom-right");
        }
        var params = (LayoutParams) copyrightView.getLayoutParams();
        params.gravity = gravity;
        copyrightView.setLayoutParams(params);
    }

    public void setDetailCorridor(DetailCorridor value) {
        ensureUsable();
        // Uses reference equality: passing the same corridor object changes nothing, while a
        // different one invalidates loading and forgets the last filter.
        if (detailCorridor == value) return;
        detailCorridor = value;
        revision++;
        loader.invalidate();
        lastFilter = null;
        if (map != null) {
            PlaceMarkerPreparer preparer = map.iconCache;
            ImageBatch pending = preparer.pendingResult;
            if (pending != null) pending.close();
            preparer.reset();
        }
        if (renderer != null) renderer.setRenderMode(value);
    }

    public void setOnMapLoadListener(MapLoadListener listener) {
        ensureUsable();
        mapLoadListener = listener;
    }

    public void setServiceClient(HttpClient client) {
        ensureUsable();
        revision++;
        loader.invalidate();
        lastFilter = null;
        if (map != null) {
            PlaceMarkerPreparer preparer = map.iconCache;
            ImageBatch pending = preparer.pendingResult;
            if (pending != null) pending.close();
            preparer.reset();
            map.pendingIconUpdate = null;
        }
        Objects.requireNonNull(client);
        MarkerIcon options = client.options;
        // Once createMap has run, the coordinate mode is fixed; a missing current client counts as
        // WGS84, so a WGS84 client may still be set then.
        if (created) {
            var nextCoordinateSystem = (CoordinateSystem) options.value;
            var currentCoordinateSystem =
                    serviceClient == null
                            ? CoordinateSystem.WGS84
                            : (CoordinateSystem) serviceClient.options.value;
            if (nextCoordinateSystem != currentCoordinateSystem) {
                throw new IllegalStateException("Set coordinate mode before onCreate");
            }
        }
        if (map != null) {
            map.setCoordinateConfig(options);
        }
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        new JSONArray();
        if (map != null) {
            map.checkMainThread();
            // Clears map data: flags are reset, an empty collection goes through the same image
            // preparation, and the data source is set to it.
            FeatureCollection collection =
                    MapController.parseFeatures("{\"type\":\"FeatureCollection\",\"features\":[]}");
            map.checkMainThread();
            map.pendingLabel = null;
            map.pendingRedraw = false;
            map.dirty = false;
            Style style = map.map.getStyle();
            Objects.requireNonNull(style);
            PlaceMarkerPreparer preparer = map.iconCache;
            ImageBatch pending = preparer.pendingResult;
            if (pending != null) pending.close();
            preparer.reset();
            LinkedHashMap<String, String> imageNames = preparer.artCache;
            // The batch is built with a DirectExecutor rather than the worker, and the finally
            // block closes it even if adding images throws.
            ImageBatch batch = PlaceMarkerPreparer.prepareFeatures(
                    collection,
                    new LinkedHashMap<>(imageNames),
                    preparer.released,
                    preparer.paused,
                    new DirectExecutor(),
                    preparer.loadMarkerArt());
            try {
                Map<String, String> batchNames = batch.imageNames;
                for (Map.Entry<String, Bitmap> image : batch.bitmaps.entrySet()) {
                    style.addImage(batchNames.get(image.getKey()), image.getValue());
                }
                // Drop style images that the new batch no longer uses.
                for (String name : new ArrayList<>(imageNames.keySet())) {
                    if (!batchNames.containsKey(name)) {
                        style.removeImage(imageNames.remove(name));
                    }
                }
                // After the removals and this merge, artCache holds exactly the batch's keys.
                imageNames.putAll(batchNames);
                preparer.paused = false;
            } finally {
                batch.close();
            }
            ((GeoJsonSource) style.getSource("zalleno-data")).setGeoJson(collection);
            map.updateFilters();
        }
        // The new client, language and providerReady take effect only after the data is cleared;
        // createRenderer then builds a renderer for the new client.
        serviceClient = client;
        copyrightView.setLanguage(client.language);
        if (map != null) {
            map.checkMainThread();
            map.controls.setLanguage2(client.language);
        }
        providerReady = true;
        createRenderer();
    }
}
