/*
 * Skips resetting the style source when the incoming text equals the controller's last applied
 * text. It still sets the redraw flag, refreshes filters and runs the completion task on every
 * call.
 */
package app.map;

import java.util.function.Consumer;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.sources.GeoJsonSource;

import app.tasks.DispatchTask;

/**
 * Applies a GeoJSON string to the "zalleno-data" source, then flags a redraw, updates filters and
 * runs the completion task.
 */
public final class GeoJsonSourceConsumer implements Consumer<String> {
    public final MapController controller;
    public final Style style;
    public final Runnable onApplied;

    public GeoJsonSourceConsumer(final MapController controller, final Style style, final DispatchTask onApplied) {
        this.controller = controller;
        this.style = style;
        this.onApplied = onApplied;
    }

    @Override
    public final void accept(final String geoJson) {
        // The first call, with no text recorded yet, always sets the source; identical text on
        // later calls skips setGeoJson.
        if (!geoJson.equals(this.controller.pendingLabel)) {
            ((GeoJsonSource) this.style.getSource("zalleno-data")).setGeoJson(geoJson);
            // Recorded only after setGeoJson returns, so if the update throws, the same text is
            // applied again on the next call.
            this.controller.pendingLabel = geoJson;
        }
        this.controller.pendingRedraw = true;
        this.controller.updateFilters();
        this.onApplied.run();
    }
}
