package notifications;

import android.app.Notification;
import android.content.Context;

/**
 * API 26 builder options for the boot service's silent, low-priority, auto-cancelling notification.
 */
public final class NotificationApi26 {

    public static Notification.Builder newBuilder(Context context) {
        // The channel id must match createBootChannel's, or on API 26+ the notification is not
        // shown.
        return new Notification.Builder(context, "boot_service_channel");
    }

    public static void applyBadgeIconType(Notification.Builder builder) {
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }

    public static void applySettingsText(Notification.Builder builder) {
        builder.setSettingsText(null);
    }

    public static void applyShortcutId(Notification.Builder builder) {
        builder.setShortcutId(null);
    }

    /** The service stops right after launching the app, so the notification needs only seconds. */
    public static void applyTimeout(Notification.Builder builder) {
        // 5000 ms: the system removes it five seconds after posting.
        builder.setTimeoutAfter(5000L);
    }

    /** Lets only a group summary alert, which keeps this lone notification silent. */
    public static void applyGroupAlertBehavior(Notification.Builder builder) {
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
    }
}
