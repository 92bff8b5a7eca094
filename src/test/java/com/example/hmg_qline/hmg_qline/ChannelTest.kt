/*
 * Sends each method to MainActivity's channel through its binary messenger, as the Dart side
 * would. Each test checks the text reply plus what the call left behind: scheduled alarms, started
 * activities and the commands recorded in deviceLog. createActivity deletes that log before each
 * test and sets up a fresh activity, which already schedules one restart alarm.
 */
package com.example.hmg_qline.hmg_qline

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Each method, sent on the app's channel as the Dart side sends it. */
@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private lateinit var activity: MainActivity

    @Before
    fun createActivity() {
        deviceLog.delete()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Reads reply right after send, so it captures only answers given during send; an error reply
     * becomes the code, a colon and the message.
     */
    private fun call(method: String, arguments: Map<String, Int>? = null): String {
        var reply = "no reply"
        activity.binaryMessenger.send("com.example.hmg_qline/foreground", MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = "$result" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply = "$errorCode: $errorMessage"
                }
                override fun notImplemented() { reply = "not implemented" }
            })
        return reply
    }

    @Test
    fun restartAppSchedulesTheRelaunchAndFinishesTheTask() {
        val before = System.currentTimeMillis()
        assertEquals("App restart initiated", call("restartApp"))
        val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms.single { it.type == AlarmManager.RTC }
        // Bounding the trigger between before and now, each plus 500, pins the relaunch at about
        // half a second after the call, on a non-waking RTC alarm.
        assertTrue(alarm.triggerAtTime >= before + 500 && alarm.triggerAtTime <= System.currentTimeMillis() + 500)
        assertTrue(shadowOf(alarm.operation).isActivityIntent)
        val relaunch = shadowOf(alarm.operation).savedIntent
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
        assertTrue(relaunch.getBooleanExtra("restarted", false))
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Masking with flags checks that these three are set while allowing others.
        assertEquals(flags, relaunch.flags and flags)

        assertFalse(activity.isFinishing)
        // The task is not finished during the call but within 100 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun restartDeviceRunsRebootWithSu() {
        assertEquals("Device restart initiated", call("restartDevice"))
        // Both lines are recorded, su first.
        assertEquals(listOf("su -c reboot", "reboot"), deviceLog.readLines())
    }

    @Test
    fun runShellScriptRunsTheRestartScriptWithSu() {
        assertEquals("Shell restart executed successfully", call("runShellScript"))
        val script = File(activity.filesDir, "restart_app.sh")
        assertTrue(script.canExecute())
        // The script is run through su, and its two commands follow: force-stop the package, then
        // start its MainActivity.
        assertEquals(listOf("su -c $script", "am force-stop com.example.hmg_qline.hmg_qline",
            "am start -n com.example.hmg_qline.hmg_qline/.MainActivity"), deviceLog.readLines())
    }

    @Test
    fun failingDeviceCommandsAnswerErrors() {
        // A folder where the stand-in's log goes makes each of its commands fail.
        deviceLog.mkdirs()
        try {
            assertEquals("RESTART_ERROR: Device restart failed - root access required", call("restartDevice"))
            // The script failure reports exit code 1.
            assertEquals("SHELL_ERROR: Script execution failed with code: 1", call("runShellScript"))
        } finally {
            deviceLog.delete()
        }
    }

    @Test
    fun clearMethodsRunTheirAmCommands() {
        assertEquals("Audio cache cleared", call("clearAudioCache"))
        assertEquals("All resources cleared", call("clearAllResources"))
        val audio = listOf("am force-stop com.google.android.tts", "am force-stop com.android.providers.media")
        // Each call force-stops the two audio packages, so they appear twice, plus one
        // MEDIA_MOUNTED broadcast, five lines in all; some run without being awaited, so the log
        // is awaited and sorted.
        assertEquals((audio + audio + "am broadcast -a android.intent.action.MEDIA_MOUNTED").sorted(), awaitDeviceLog(5))
    }

    @Test
    fun scheduleRestartAlarmSetsTheNextTime() {
        assertEquals("Restart alarm scheduled for 6:30", call("scheduleRestartAlarm", mapOf("hour" to 6, "minute" to 30)))
        assertRestartAlarmAt(activity, 6, 30)
        // Without arguments the time defaults to 0:15, and the single alarm left shows that the
        // new time replaced the 6:30 one.
        assertEquals("Restart alarm scheduled for 0:15", call("scheduleRestartAlarm"))
        assertRestartAlarmAt(activity, 0, 15)
    }

    @Test
    fun cancelRestartAlarmRemovesTheAlarm() {
        // The one alarm here comes from setting up the activity.
        assertEquals(1, restartAlarms(activity).size)
        assertEquals("Restart alarm cancelled", call("cancelRestartAlarm"))
        assertEquals(0, restartAlarms(activity).size)
    }

    @Test
    fun requestExactAlarmPermissionOpensSettings() {
        assertEquals("Permission request initiated", call("requestExactAlarmPermission"))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.action)
        assertTrue(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun canScheduleExactAlarmsAnswersTheAlarmManager() {
        for (allowed in listOf(true, false)) {
            ShadowAlarmManager.setCanScheduleExactAlarms(allowed)
            // Both answers are tried, so the reply follows the AlarmManager rather than a fixed
            // value.
            assertEquals("$allowed", call("canScheduleExactAlarms"))
        }
    }

    @Test
    fun reopenAppBringsTheAppToTheFront() {
        assertEquals("App brought to foreground", call("reopenApp"))
        val reopen = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, reopen.component!!.className)
        // The reopen intent targets MainActivity with the reorder-to-front flag set.
        assertTrue(reopen.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // A method the channel does not know answers notImplemented.
        assertEquals("not implemented", call("launchRocket"))
    }
}
