package app.picker;

import cn.zalleno.runnerdemo.PlacePickerActivity;

/**
 * Set on a MapController as its tap target: MapClickListener sends each map tap to this picker as
 * the selected place.
 */
public final class MapTapHandler {
    public final PlacePickerActivity picker;

    public MapTapHandler(PlacePickerActivity picker) {
        this.picker = picker;
    }
}
