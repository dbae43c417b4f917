/*
 * Holds lower and upper limits with a read-only view of an item list; later changes to the passed
 * list still show through the view.
 */
package cn.zalleno.mapsdk.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ValueRange {
    public final List items;
    public final double maxLimit;
    public final double minLimit;

    public ValueRange(double minLimit, double maxLimit, ArrayList items) {
        this.minLimit = minLimit;
        this.maxLimit = maxLimit;
        this.items = Collections.unmodifiableList(items);
    }
}
