/*
 * Holds one reference to a DeliveryNavigationActivity, fixed at construction and never reassigned.
 */
package app.delivery.ui;

import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;

public final class ActivityHolder {
    public final DeliveryNavigationActivity activity;

    public ActivityHolder(DeliveryNavigationActivity activity) {
        this.activity = activity;
    }
}
