/*
 * A Flutter host activity that registers RestartChannelHandler on a method channel and logs why it
 * was started, using the extras that BootForegroundService sets. Every onCreate schedules the
 * daily 00:15 restart alarm again, after a 2-second pause when the launched_from_boot extra is
 * set. onDestroy and onPause run cleanup that requests garbage collection, and onDestroy also runs
 * shell commands through Runtime.exec. copyRestartScript copies a bundled shell script into
 * app-private storage and returns the copy, or null if the copy fails.
 */
package com.example.hmg_qline.hmg_qline;

import android.os.Bundle;
import android.util.Log;

import alarm.AlarmScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.channel.RestartChannelHandler;
import host.HostActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public final class MainActivity extends HostActivity {
    public static final int REQUEST_CODE = 0;
    /**
     * The method channel that configureChannels registers RestartChannelHandler on.
     */
    public final String channelName = "com.example.hmg_qline/foreground";

    /**
     * Each step has its own try/catch, so a failed command logs a warning and the garbage
     * collection steps still run.
     */
    public static void clearNativeResources() {
        try {
            Log.d("MainActivity", "Clearing all native resources");

            // Clear audio-related resources
            clearAudioResources();

            // Clear any media cache
            try {
                // Runtime.exec starts a separate process and returns its Process without waiting,
                // so this call can return before the command finishes.
                Runtime.getRuntime().exec("am broadcast -a android.intent.action.MEDIA_MOUNTED");
            } catch (Exception e) {
                Log.w("MainActivity", "Failed to clear media cache");
            }

            // Force garbage collection
            System.gc();
            // Runs finalizers that are pending for objects the preceding gc request found
            // unreachable.
            System.runFinalization();

            Log.d("MainActivity", "Native resources cleared");
        } catch (Exception e) {
            Log.e("MainActivity", "Error clearing native resources: " + e.getMessage());
        }
    }

    public static void clearAudioResources() {
        try {
            Log.d("MainActivity", "Clearing audio resources");

            // Force garbage collection
            System.gc();

            // Force-stop audio-related services
            String[] audioCommands = {
                    "am force-stop com.google.android.tts",  // Stop TTS service
                    "am force-stop com.android.providers.media"  // Stop media provider
            };

            // Each command runs independently, so if one fails to start it is logged and the next
            // one is still attempted.
            for (String command : audioCommands) {
                try {
                    Runtime.getRuntime().exec(command);
                } catch (Exception e) {
                    Log.w("MainActivity", "Failed to clear audio service: " + command);
                }
            }

        } catch (Exception e) {
            Log.e("MainActivity", "Error clearing audio resources: " + e.getMessage());
        }
    }

    /**
     * Overwrites any existing restart_app.sh in getFilesDir. Returns the file only after the whole
     * asset has been copied, and returns null on any exception.
     */
    public File copyRestartScript() {
        File outputFile = null;

        try (InputStream inputStream = getAssets().open("scripts/restart_app.sh")) {
            File file = new File(getFilesDir(), "restart_app.sh");

            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                // read returns -1 only at end of stream. A 20000-byte asset, for example, copies
                // as 8192, 8192 and 3616 bytes before the loop ends.
                while ((bytesRead = inputStream.read(buffer)) >= 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }

            outputFile = file;

        } catch (Exception e) {
            Log.e("MainActivity", "Error copying asset: " + e.getMessage());
        }

        return outputFile;
    }

    @Override
    protected void configureChannels(BinaryMessenger messenger) {
        // The handler is given this activity, which gives it access to the activity's methods,
        // such as copyRestartScript.
        new MethodChannel(messenger, channelName).setMethodCallHandler(new RestartChannelHandler(0, this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if this is a restart and log it
        if (getIntent().getBooleanExtra("restarted", false)) {
            Log.d("MainActivity", "App restarted successfully");
        }

        // Check if launched from boot
        if (getIntent().getBooleanExtra("launched_from_boot", false)) {
            Log.d("MainActivity", "App launched from boot");
            try {
                // Blocks the calling thread for 2000 ms before the alarm is scheduled.
                Thread.sleep(2000); // Wait 2 seconds
            } catch (InterruptedException e) {
                // Propagate the interruption unchanged
                throw sneakyThrow(e);
            }
        }

        // Initialize daily restart alarm
        try {
            Log.d("MainActivity", "Initializing daily restart alarm");
            // Runs on every create, so the 00:15 alarm is set whether the activity was opened by
            // hand, after boot or by the restart alarm.
            AlarmScheduler.scheduleDailyRestart(this, 0, 15);
            Log.d("MainActivity", "Daily restart alarm initialized for 00:15");
        } catch (Exception e) {
            Log.e("MainActivity", "Error initializing restart alarm: " + e.getMessage());
        }
    }



    @Override
    public void onDestroy() {
        // Handle cleanup when activity is destroyed
        super.onDestroy();
        Log.d("MainActivity", "Activity destroyed");

        // Automatically clear all native resources when app is destroyed
        clearNativeResources();
    }

    @Override
    public void onPause() {
        // Handle activity pause
        super.onPause();
        Log.d("MainActivity", "Activity paused - cleaning up resources");

        // Force garbage collection
        System.gc();
    }

    @Override
    public void onResume() {
        // Handle activity resume
        super.onResume();
        Log.d("MainActivity", "Activity resumed");
    }

    /**
     * The unchecked cast to T is erased at runtime, so the original throwable is thrown as it is.
     * The declared return type lets callers write "throw sneakyThrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
