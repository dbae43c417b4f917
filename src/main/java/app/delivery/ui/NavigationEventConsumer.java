/*
 * Routes one kind of navigation event to the activity. Kind 0 treats the value as a
 * LocationFailure and reports its code and message through sendResult; any other kind unboxes a
 * Boolean and passes it to resetTracking.
 */
package app.delivery.ui;

import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationService;

import java.util.function.Consumer;

public final class NavigationEventConsumer implements Consumer {
    public final int kind;
    public final DeliveryNavigationActivity activity;

    public NavigationEventConsumer(DeliveryNavigationActivity host, int kind) {
        this.kind = kind;
        this.activity = host;
    }

    @Override
    public final void accept(Object value) {
        DeliveryNavigationActivity host = this.activity;
        switch (this.kind) {
            case 0:
                LocationFailure failure = (LocationFailure) value;
                DeliveryNavigationService service = host.navigationService;
                // A failure is reported only while a navigation service exists and runs the same
                // task as this activity's params; otherwise it is dropped.
                if (service != null && host.params.sameTask(service.naviParams)) {
                    host.sendResult(failure.code, failure.message);
                }
                break;
            default:
                // A null value throws when it is unboxed.
                boolean enabled = (Boolean) value;
                host.resetTracking(enabled);
        }
    }

}
