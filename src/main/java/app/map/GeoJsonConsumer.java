/*
 * Takes serialized GeoJSON on whatever thread produced it and posts a GeoJsonUpdate to the view's
 * main handler. The update carries the revision token, the filter object and the animated flag, so
 * it can check that it is still current before applying.
 */
package app.map;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class GeoJsonConsumer implements Consumer<String> {
    public final MapContainerView owner;
    public final long token;
    public final JSONObject data;
    public final boolean animated;

    public GeoJsonConsumer(MapContainerView owner, long token, JSONObject data, boolean animated) {
        this.owner = owner;
        this.token = token;
        this.data = data;
        this.animated = animated;
    }

    @Override
    public void accept(String serialized) {
        MapContainerView view = owner;
        view.mainHandler.post(new GeoJsonUpdate(view, this.token, this.data, serialized, this.animated));
    }
}
