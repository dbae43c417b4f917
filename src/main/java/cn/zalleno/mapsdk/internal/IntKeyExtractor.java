/*
 * Turns an object into an int key chosen by kind. Kind 0 gives a route step's geometry index. Kind
 * 1 gives 0 for CRITICAL, ADVANCE or HANDOFF prompts and 1 for all others. Any other kind gives 0
 * for road items of kind "roads" and 1 otherwise.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import app.mapdata.RoadItem;

import java.util.function.ToIntFunction;

public final class IntKeyExtractor
implements ToIntFunction {
    public final int kind;

    @Override
    public final int applyAsInt(Object object) {
        switch (kind) {
            default:
                return !((RoadItem) object).kind.equals("roads") ? 1 : 0;
            case 1:
                RouteStep prompt = (RouteStep) object;
                TurnType turnType = prompt.type;
                return turnType == TurnType.CRITICAL || turnType == TurnType.ADVANCE || turnType == TurnType.HANDOFF ? 0 : 1;
            case 0:
                return ((ZallenoRouteStep) object).getGeometryIndex();
        }
    }

    public IntKeyExtractor(int kind) {
        super();
        this.kind = kind;
    }
}
