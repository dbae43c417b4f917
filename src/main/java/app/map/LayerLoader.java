/*
 * Gives a newly loaded ImageBatch to the controller's icon preparer, closing any batch still
 * pending there. It sets up three pieces: a listener that posts preparer updates to the MapView's
 * animation frame, a source consumer bound to the active style, and a task that reapplies the
 * filter. It then starts the preparer. It must run on the main thread with a style loaded.
 */
package app.map;

import java.util.Objects;

import java.util.Iterator;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;

import app.tasks.DispatchTask;

public final class LayerLoader implements Consumer<ImageBatch> {
    public final MapContainerView owner;
    public final JSONObject data;
    public final boolean force;

    public LayerLoader(MapContainerView owner, JSONObject data, boolean force) {
        this.owner = owner;
        this.data = data;
        this.force = force;
    }

    @Override
    public void accept(ImageBatch value) {
        MapContainerView view = owner;
        MapController mapController = view.map;
        ImageBatch images = value;
        JSONObject json = data;
        DispatchTask dispatchTask = new DispatchTask(view, 6, json);
        // Kind 0 reapplies json, using force, only if json is still the view's lastFilter when the
        // task runs.
        MultiTaskRunnable filterApply = new MultiTaskRunnable(0, view, json, force);
        mapController.checkMainThread();
        Style activeStyle = mapController.map.getStyle();
        Objects.requireNonNull(activeStyle);
        MapView mapView = mapController.mapView;
        Objects.requireNonNull(mapView);
        ForwardingConsumer listenerBridge = new ForwardingConsumer(2, mapView);
        GeoJsonSourceConsumer sourceConsumer = new GeoJsonSourceConsumer(mapController, activeStyle, dispatchTask);
        PlaceMarkerPreparer preparer = mapController.iconCache;
        ImageBatch batch = preparer.pendingResult;
        // The previous batch is closed before it is replaced, so only the newest batch stays
        // pending.
        if (batch != null) {
            batch.close();
        }
        preparer.reset();
        preparer.listener = listenerBridge;
        preparer.pendingResult = images;
        // The iterator over the batch's bitmap entries goes to ImageBatchTask together with the
        // style, the filter task and the source consumer.
        Iterator iterator = images.bitmaps.entrySet().iterator();
        preparer.pendingSource = new ImageBatchTask(preparer, images, filterApply, activeStyle, iterator, sourceConsumer);
        preparer.dispatchUpdate();
    }
}
