/*
 * Holds a fixed origin plus a raw-typed set and list that start empty.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.ArrayList;
import java.util.HashSet;

public final class RouteSnapshot {
    public final ZallenoLatLng origin;
    public final HashSet visited = new HashSet<>();
    public final ArrayList history = new ArrayList<>();

    public RouteSnapshot(ZallenoLatLng origin) {
        this.origin = origin;
    }
}
