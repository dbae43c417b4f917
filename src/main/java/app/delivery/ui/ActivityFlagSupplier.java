/*
 * Adapts the activity's keepZoom field to a BooleanSupplier, reading the field on every
 * getAsBoolean call so callers see its current value rather than a snapshot.
 */
package app.delivery.ui;

import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;

import java.util.function.BooleanSupplier;

public final class ActivityFlagSupplier implements BooleanSupplier {
    public final DeliveryNavigationActivity activity;

    public ActivityFlagSupplier(DeliveryNavigationActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean getAsBoolean() {
        return activity.keepZoom;
    }
}
