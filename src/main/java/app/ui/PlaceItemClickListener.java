/*
 * Handles a tap on a search result in a dialog list. which picks the item, and the item's
 * coordinate becomes the selection titled with its name and the camera centre at zoom 18.
 */
package app.ui;

import android.content.DialogInterface;

import app.maps.support.SdkUtils;

import app.map.model.GeoPoint;

import cn.zalleno.runnerdemo.PlacePickerActivity;

import app.places.SearchItem;
import app.places.SearchResponse;

public final class PlaceItemClickListener implements DialogInterface.OnClickListener {
    public final MapErrorCallback owner;
    public final SearchResponse result;

    public PlaceItemClickListener(MapErrorCallback owner, SearchResponse result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MapErrorCallback owner = this.owner;
        // which must be a valid index into result.items.
        SearchItem item = (SearchItem) result.items.get(which);
        GeoPoint point = new GeoPoint(item.coordinate.latitude, item.coordinate.longitude);
        PlacePickerActivity activity = owner.activity;
        // Taps made before the map controller exists are ignored.
        if (activity.markerFactory != null) {
            activity.applySelection(point, item.title);
            activity.markerFactory.moveCamera(SdkUtils.wrapWithScale(point, 18.0f));
        }
    }
}
