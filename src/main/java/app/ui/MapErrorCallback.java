/*
 * Shows a map load failure with its error message on the picker's status line unless the activity
 * is already destroyed. PlaceItemClickListener also reaches the picker through its activity field.
 */
package app.ui;

import app.map.MapLoadListener;
import app.maps.support.ApiException;

import cn.zalleno.runnerdemo.PlacePickerActivity;

public final class MapErrorCallback implements MapLoadListener {
    public final PlacePickerActivity activity;

    public MapErrorCallback(PlacePickerActivity activity) {
        this.activity = activity;
    }

    public void onLoadError(ApiException error) {
        PlacePickerActivity activity = this.activity;
        if (!activity.destroyed) {
            activity.statusText.setText("地图加载失败：" + error.getMessage());
        }
    }
}
