package com.example.hmg_qline.hmg_qline

import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start example: does the host's part (Android's, with Robolectric) and plays the Dart side.
 * Run as `mvn -q test -Dtest=AppHost -Dcalls=name[:arg=int...][,name...]`.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()

        // The device boots: the receiver asks for the service, the service for the activity.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Robolectric queues the broadcast; idling the main looper delivers it.
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric only records the start request, so the service is built from that intent and
        // run by hand.
        val service = Robolectric.buildService(BootForegroundService::class.java, shadowOf(app).nextStartedService)
        service.create().startCommand(0, 1)
        // The service stops itself once the app is launched; destroy completes that lifecycle.
        if (shadowOf(service.get()).isStoppedBySelf) service.destroy()
        val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

        // The Dart side: each call on the command line, sent to the channel, and its reply.
        for (spec in System.getProperty("calls", "").split(',').filter { it.isNotBlank() }) {
            val parts = spec.trim().split(':')
            // Example: "scheduleRestartAlarm:hour=6:minute=30" gives {hour=6, minute=30}. A part
            // without a number after '=' makes toInt throw.
            val arguments = parts.drop(1).associate { it.substringBefore('=') to it.substringAfter('=').toInt() }
            activity.binaryMessenger.send(activity.channelName, MethodCall(parts[0], arguments), object : MethodChannel.Result {
                override fun success(result: Any?) = println("${parts[0]} -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("${parts[0]} -> error $errorCode: $errorMessage")
                override fun notImplemented() = println("${parts[0]} -> not implemented")
            })
            // Replies posted to the main thread arrive only when its looper runs.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
