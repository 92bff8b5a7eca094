package com.example.hmg_qline.hmg_qline

import android.app.AlarmManager
import android.content.Context
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The restart alarms that are set: each fires SCHEDULED_RESTART at RestartAlarmReceiver. */
fun restartAlarms(context: Context): List<ShadowAlarmManager.ScheduledAlarm> =
    shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.filter {
        // Matching on the action leaves out the other alarms, such as the RTC relaunch.
        shadowOf(it.operation).savedIntent.action == "com.example.hmg_qline.SCHEDULED_RESTART"
    }

/** Asserts the one restart alarm: exact, waking, request code 1001, next hour:minute within a day. */
fun assertRestartAlarmAt(context: Context, hour: Int, minute: Int) {
    val alarm = restartAlarms(context).single()
    val operation = shadowOf(alarm.operation)
    assertEquals(RestartAlarmReceiver::class.java.name, operation.savedIntent.component!!.className)
    assertEquals(1001, operation.requestCode)
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
    // WINDOW_EXACT marks an exact alarm rather than a windowed one.
    assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
    val time = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
    assertEquals(listOf(hour, minute, 0), listOf(time[Calendar.HOUR_OF_DAY], time[Calendar.MINUTE], time[Calendar.SECOND]))
    val ahead = alarm.triggerAtTime - System.currentTimeMillis()
    // The alarm must be strictly ahead and at most 86_400_000 ms away: a passed time moves one
    // day, never more.
    assertTrue("alarm $ahead ms ahead", ahead > 0 && ahead <= 24 * 60 * 60 * 1000L)
}

/** What the device stand-in (stubs/device, first on the tests' PATH) was asked to run. */
val deviceLog = File("target/device.log")

/** The logged commands, sorted, once count of them are there: some run without being waited for. */
fun awaitDeviceLog(count: Int): List<String> {
    val deadline = System.currentTimeMillis() + 10_000
    // Polls every 50 ms for up to 10 s. If the log never appears, the final read throws.
    while ((!deviceLog.exists() || deviceLog.readLines().size < count) && System.currentTimeMillis() < deadline) {
        Thread.sleep(50)
    }
    return deviceLog.readLines().sorted()
}
