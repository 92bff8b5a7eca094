package foreground;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundCompat {

    /** API 29-33: foreground with the service's notification id (1) and no type. */
    public static void start(Service service, Notification notification) {
        // The three-argument form exists from API 29. Id 1 is the same as the other starts, so all
        // of them update one notification.
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE);
    }
}
