/*
 * Creates a new empty holder at the origin point, whatever the key: PointBucket for kind 0,
 * RouteSnapshot for kind 1, and ClusterBucket otherwise.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.function.Function;

public final class NodeFactory
implements Function {
    public final int kind;
    public final ZallenoLatLng origin;

    @Override
    public final Object apply(Object object) {
        // The key must be a String or the cast throws, although its value is never used.
        String string = (String) object;
        switch (kind) {
            case 0: {
                return new PointBucket(origin);
            }
            case 1: {
                return new RouteSnapshot(origin);
            }
        }
        return new ClusterBucket(origin);
    }

    public NodeFactory(ZallenoLatLng origin, int kind) {
        super();
        this.kind = kind;
        this.origin = origin;
    }
}
