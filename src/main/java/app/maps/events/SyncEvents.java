/*
 * Static sync event hooks with empty bodies; results, finish messages and cancellations never
 * reach the listener.
 */
package app.maps.events;

import cn.zalleno.mapsdk.api.ZallenoMapPackageResult;
import cn.zalleno.mapsdk.api.ZallenoSyncListener;

public abstract class SyncEvents {
    public static void notifyResult(ZallenoSyncListener listener, ZallenoMapPackageResult result) {}

    public static void notifyFinished(ZallenoSyncListener listener, String message, boolean success) {}

    public static void notifyCancelled(ZallenoSyncListener listener) {}
}
