package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Foreground start with a service type (API 29+). */
public final class ForegroundNotifier {
    /** Notification 4821 of the delivery location service, type location. */
    public static void startLocationForeground(Service service, Notification notification) {
        service.startForeground(4821, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }

    /** Notification 4818 of the road recording service, type location. */
    public static void startForegroundCompat(Service service, Notification notification) {
        service.startForeground(4818, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
