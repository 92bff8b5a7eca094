/*
 * A short-lived foreground service that BootBroadcastReceiver and RestartAlarmReceiver start with
 * a "source" extra, and that exists only to open MainActivity. onCreate creates the notification
 * channel, builds a silent notification and enters the foreground; this has to happen before
 * onStartCommand runs, because a service started through startForegroundService on API 26+ must
 * call startForeground soon after it starts. onStartCommand then launches MainActivity with
 * boolean extras that record the source, and calls stopSelf. Lifecycle callbacks are forwarded to
 * lifecycleRegistry so that the service can act as a LifecycleOwner.
 */
package com.example.hmg_qline.hmg_qline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import foreground.ForegroundApi26;
import foreground.ForegroundCompat;

import lifecycle.LifecycleDispatcher;

import notifications.NotificationApi26;
import notifications.NotificationApi29;

/**
 * A foreground service that launches the main activity
 * and stops itself right after launching it.
 */
public final class BootForegroundService extends Service implements LifecycleOwner {

    private static final String TAG = "BootForegroundService";
    /**
     * Passed to startForeground on the API 26-28 path; startForeground rejects an id of 0, so this
     * must stay non-zero.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * getLifecycle exposes this dispatcher's registry field, and the create, start, bind and
     * destroy callbacks below feed it events.
     */
    public final LifecycleDispatcher lifecycleRegistry = new LifecycleDispatcher(this);

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry.registry;
    }

    /**
     * Sends ON_CREATE to the registry before calling the base onCreate.
     */
    public void dispatchOnCreate() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        super.onCreate();
    }

    /**
     * Sends ON_STOP and then ON_DESTROY, so observers see the stop before the destroy, and only
     * then calls the base onDestroy.
     */
    public void dispatchOnDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    /**
     * Returns null, so clients cannot bind to this service; the call still marks the lifecycle as
     * started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        return null;
    }

    /**
     * The channel is created before the notification is built because on API 26+ the builder is
     * tied to that channel, and a notification on a channel that does not exist cannot be shown.
     */
    @Override
    public void onCreate() {
        dispatchOnCreate();
        Log.d(TAG, "Service created - Android SDK: " + Build.VERSION.SDK_INT);

        // Create notification channel if needed for Android O and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // Build the notification shown while the service runs in the foreground
        Notification notification = createNotification();

        // Start foreground with appropriate type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+ (API 34+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                NotificationApi29.startForegroundSpecialUse(this, notification);
            } else {
                // Fallback, not reached on API 34+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    NotificationApi29.startForegroundWithType(this, notification);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
            }
            Log.d(TAG, "Foreground service started with SPECIAL_USE type (API 34+)");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10-13 (API 29-33) - NONE type
            ForegroundCompat.start(this, notification);
            Log.d(TAG, "Foreground service started with NONE type (API 29-33)");
        } else {
            // Android 8-9 (API 26-28)
            startForeground(NOTIFICATION_ID, notification);
            Log.d(TAG, "Foreground service started (API 26-28)");
        }
    }

    @Override
    public void onDestroy() {
        dispatchOnDestroy();
        Log.d(TAG, "Service destroyed");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        super.onStart(intent, startId);
    }

    /**
     * Called once per start request after onCreate has already put the service in the foreground.
     * It launches the activity and then stops the service in the same call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Get the source from the intent
        String source = "unknown";
        // The intent can be null, and the extra can be missing. In both cases source stays
        // "unknown", so both launch flags below come out false.
        if (intent != null) {
            String extra = intent.getStringExtra("source");
            if (extra != null) {
                source = extra;
            }
        }

        Log.d(TAG, "Service started from source: " + source);

        // Launch the MainActivity with appropriate flags
        try {
            Log.d(TAG, "Launching MainActivity from source: " + source);

            Intent launchIntent = new Intent(this, MainActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Only exact matches set the flags. For example, source "scheduled_restart" gives
            // launched_from_boot=false and launched_from_scheduled_restart=true.
            launchIntent.putExtra("launched_from_boot", "boot_completed".equals(source));
            launchIntent.putExtra("launched_from_scheduled_restart", "scheduled_restart".equals(source));

            startActivity(launchIntent);

            Log.d(TAG, "MainActivity launched successfully");

        } catch (Exception e) {
            Log.e(TAG, "Error launching MainActivity: " + e.getMessage());
        }

        // Stop the service
        stopSelf();
        // START_NOT_STICKY means the system does not recreate the service after stopSelf or after
        // the process is killed, so the activity is not launched a second time.
        return Service.START_NOT_STICKY;
    }

    /**
     * The sound and vibration settings are applied before the channel is registered, because the
     * app cannot change those settings once the channel exists. Registering an existing channel id
     * again does not reset the channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = ForegroundApi26.createBootChannel();
            ForegroundApi26.disableSound(channel);
            ForegroundApi26.disableVibration(channel);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
            Log.d(TAG, "Notification channel created");
        }
    }

    private Notification createNotification() {
        // On API 26+ the builder is bound to the "boot_service_channel" channel
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationApi26.newBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }

        // A null content intent means tapping the notification does nothing. setPriority only
        // takes effect below API 26, where no channel importance applies.
        builder.setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.images, 0)
                .setContentTitle("QLine App")
                .setContentText("Starting QLine...")
                .setContentIntent(null)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setShowWhen(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationApi26.applyBadgeIconType(builder);
            NotificationApi26.applySettingsText(builder);
            NotificationApi26.applyShortcutId(builder);
            NotificationApi26.applyTimeout(builder);
            NotificationApi26.applyGroupAlertBehavior(builder);
            // Silence the notification itself on API 26+
            builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationApi29.applyContextualActions(builder);
            NotificationApi29.applyBubbleMetadata(builder);
        }

        return builder.build();
    }
}
