package notifications;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * API 29+ foreground starts (with the service's notification id, 1) and builder options.
 */
public final class NotificationApi29 {

    /** API 34+: the type that the manifest declares for the service. */
    public static void startForegroundSpecialUse(Service service, Notification notification) {
        // SPECIAL_USE exists from API 34, and it must be declared for the service in the manifest,
        // or startForeground throws.
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public static void startForegroundWithType(Service service, Notification notification) {
        // TYPE_MANIFEST stands for every type the manifest declares for the service.
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
    }

    public static void applyContextualActions(Notification.Builder builder) {
        builder.setAllowSystemGeneratedContextualActions(false);
    }

    public static void applyBubbleMetadata(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }
}
