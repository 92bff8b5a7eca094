/*
 * Receives the daily restart alarm and boot broadcasts. On the restart action it starts
 * BootForegroundService with source "scheduled_restart"; if that throws, it opens the package's
 * launch intent directly. After either path it schedules the next 00:15 alarm. Boot actions only
 * schedule the alarm again, so the daily cycle resumes after a reboot.
 */
package com.example.hmg_qline.hmg_qline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import alarm.AlarmScheduler;

import foreground.ForegroundApi26;

public final class RestartAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("RestartAlarmReceiver", "Received intent: " + intent.getAction());

        String action = intent.getAction();
        // An intent without an action matches no case, so the method returns before the switch,
        // which would throw on a null string.
        if (action == null) {
            return;
        }

        switch (action) {
            case "com.example.hmg_qline.SCHEDULED_RESTART":
                Log.d("RestartAlarmReceiver", "Scheduled restart triggered");

                // Launch the app via foreground service
                try {
                    Log.d("RestartAlarmReceiver", "Launching app via foreground service");

                    Intent serviceIntent = new Intent(context, BootForegroundService.class);
                    serviceIntent.putExtra("source", "scheduled_restart");

                    // On API 26+ the service is started as a foreground service. It must then call
                    // startForeground, which BootForegroundService does in onCreate.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ForegroundApi26.startForegroundService(context, serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }

                    Log.d("RestartAlarmReceiver", "App launch initiated successfully");

                } catch (Exception e) {
                    Log.e("RestartAlarmReceiver", "Error launching app: " + e.getMessage());

                    // Fallback: Try to launch activity directly
                    try {
                        // The fallback intent gets no launched_from_scheduled_restart extra, so
                        // MainActivity cannot tell this launch apart from a normal one.
                        Intent launchIntent = context.getPackageManager()
                                .getLaunchIntentForPackage(context.getPackageName());
                        if (launchIntent != null) {
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        context.startActivity(launchIntent);
                    } catch (Exception ex) {
                        Log.e("RestartAlarmReceiver", "Fallback launch also failed: " + ex.getMessage());
                    }
                }

                // Re-schedule for next day at 12:15 AM
                scheduleNextRestart(context);
                break;

            // Boot actions do not launch the app here; they only schedule the alarm again.
            case "android.intent.action.BOOT_COMPLETED":
            case "android.intent.action.QUICKBOOT_POWERON":
            case "com.htc.intent.action.QUICKBOOT_POWERON":
                Log.d("RestartAlarmReceiver", "Boot completed - re-scheduling daily restart alarm");

                // Re-schedule the alarm after boot
                scheduleNextRestart(context);
                break;
        }
    }

    /**
     * Catches every exception, so a scheduling failure is logged and onReceive still completes. It
     * uses the same hour 0 and minute 15 as the other callers.
     */
    public static void scheduleNextRestart(Context context) {
        try {
            AlarmScheduler.scheduleDailyRestart(context, 0, 15);
            Log.d("RestartAlarmReceiver", "Alarm rescheduled for next day at 00:15");
        } catch (Exception e) {
            Log.e("RestartAlarmReceiver", "Error rescheduling alarm: " + e.getMessage());
        }
    }
}
