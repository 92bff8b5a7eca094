package com.example.hmg_qline.hmg_qline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import alarm.AlarmScheduler;

import foreground.ForegroundApi26;

/**
 * Broadcast receiver that listens for boot completion and
 * starts the BootForegroundService automatically
 */
public final class BootBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "BootBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // intent.getAction() may be null here; string concatenation turns it into "null" rather
        // than throwing.
        Log.d(TAG, "Received intent: " + intent.getAction());

        // Check if this is a boot completed intent
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
            "android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction()) ||
            "com.htc.intent.action.QUICKBOOT_POWERON".equals(intent.getAction())) {

            Log.d(TAG, "Boot completed detected - Android SDK: " + Build.VERSION.SDK_INT);

            // Schedule daily restart alarm for 12:15 AM after every boot
            try {
                Log.d(TAG, "Scheduling daily restart alarm after boot");
                // Arguments are hour 0 and minute 15, the same 00:15 used by MainActivity and
                // RestartAlarmReceiver, so every path schedules the identical daily time.
                AlarmScheduler.scheduleDailyRestart(context, 0, 15);
                Log.d(TAG, "Daily restart alarm scheduled successfully");
            } catch (Exception e) {
                // A scheduling failure is only logged so that the service start below still runs.
                Log.e(TAG, "Error scheduling restart alarm after boot: " + e.getMessage());
            }

            // Start the foreground service to launch the app
            try {
                Log.d(TAG, "Starting BootForegroundService");

                Intent serviceIntent = new Intent(context, BootForegroundService.class);
                // BootForegroundService compares this extra to "boot_completed" to set
                // launched_from_boot on MainActivity.
                serviceIntent.putExtra("source", "boot_completed");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26+ this path goes through ForegroundApi26.startForegroundService instead
                    // of startService; the service must then call startForeground, which it does in
                    // onCreate.
                    ForegroundApi26.startForegroundService(context, serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }

                Log.d(TAG, "BootForegroundService started successfully");

            } catch (Exception e) {
                // Any failure to start the service, including a platform refusal of a background
                // start, falls through to launching the activity directly.
                Log.e(TAG, "Error starting foreground service: " + e.getMessage());

                // Fallback: Try to launch activity directly
                try {
                    Log.d(TAG, "Attempting direct activity launch as fallback");

                    Intent launchIntent = context.getPackageManager()
                            .getLaunchIntentForPackage(context.getPackageName());
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        launchIntent.putExtra("launched_from_boot", true);
                    }
                    // If no launch intent exists, launchIntent is null here and startActivity
                    // throws, which the surrounding catch logs.
                    context.startActivity(launchIntent);

                    Log.d(TAG, "Direct activity launch successful");

                } catch (Exception ex) {
                    Log.e(TAG, "Direct activity launch also failed: " + ex.getMessage());
                }
            }
        }
    }
}
