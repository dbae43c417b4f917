/*
 * Holds one point together with mutable neighbor and start-segment lists and a set of seen
 * segments, all empty at first. NodeFactory creates one when its kind is neither 0 nor 1.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.ArrayList;
import java.util.HashSet;

public final class ClusterBucket {
    public final ArrayList neighbors = new ArrayList();
    public final ZallenoLatLng point;
    public final ArrayList startSegments = new ArrayList();
    public final HashSet seenSegments = new HashSet();

    public ClusterBucket(ZallenoLatLng zallenoLatLng) {
        this.point = zallenoLatLng;
    }
}
