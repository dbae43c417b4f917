/*
 * Holds a center point with an item list and a visited set, both empty at first; NodeFactory
 * creates it for kind 0.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.ArrayList;
import java.util.HashSet;

public final class PointBucket {
    public final HashSet visited = new HashSet();
    public final ArrayList items = new ArrayList();
    public final ZallenoLatLng center;

    public PointBucket(ZallenoLatLng zallenoLatLng) {
        this.center = zallenoLatLng;
    }
}
