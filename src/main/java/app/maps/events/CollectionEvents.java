/*
 * Static collection event hooks with empty bodies: every notify method ignores its arguments and
 * never calls the listener, and getCollectionName always returns null.
 */
package app.maps.events;

import cn.zalleno.mapsdk.api.ZallenoCollectionListener;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapsdk.api.ZallenoRoad;

public abstract class CollectionEvents {
    public static String getCollectionName(ZallenoCollectionListener listener) { return null; }

    public static void notifyText(ZallenoCollectionListener listener, String text) {}

    public static void notifyTime(ZallenoCollectionListener listener, long timestampMillis) {}

    public static void notifyPoi(ZallenoCollectionListener listener, ZallenoPoi poi) {}

    public static void notifyLatLng(ZallenoCollectionListener listener, ZallenoLatLng latLng) {}

    public static void notifyRoad(ZallenoCollectionListener listener, ZallenoRoad road) {}
}
