package foreground;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * Small static helpers for the boot service's start and its notification channel (API 26+).
 */
public final class ForegroundApi26 {

    /** Starts the intent as a foreground service. */
    public static void startForegroundService(Context context, Intent intent) {
        // Needs API 26. The service must then call startForeground soon, or the system stops the
        // app.
        context.startForegroundService(intent);
    }

    /** The channel that NotificationApi26's builder binds to, as quiet as its PRIORITY_LOW notification. */
    public static NotificationChannel createBootChannel() {
        // The id must match NotificationApi26.newBuilder's. Once the channel is created, the
        // system ignores later importance changes from the app.
        return new NotificationChannel("boot_service_channel", "Boot Service",
                NotificationManager.IMPORTANCE_LOW);
    }

    /** No sound on the channel. */
    public static void disableSound(NotificationChannel channel) {
        // Sound and vibration settings only count if set before the channel is registered.
        channel.setSound(null, null);
    }

    /** No vibration on the channel. */
    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }
}
