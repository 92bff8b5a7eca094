/*
 * Checks the keep-alive chain under Robolectric. Boot broadcasts start BootForegroundService and
 * set the 0:15 restart alarm, and the service posts its low-importance notification, launches
 * MainActivity and stops. The alarm's receiver starts the service again and reschedules, and
 * MainActivity schedules the alarm on launch and runs its cleanup commands on teardown.
 * restartAlarms and assertRestartAlarmAt check the alarm after each step.
 */
package com.example.hmg_qline.hmg_qline

import alarm.AlarmScheduler
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs the main looper's queued work, which is where sendBroadcast and fired alarms reach
     * their receivers.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun bootSchedulesTheAlarmAndAsksForTheService() {
        // An unrelated action starts nothing and sets no alarm.
        BootBroadcastReceiver().onReceive(app, Intent("some.other.ACTION"))
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(0, restartAlarms(app).size)

        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON",
                "com.htc.intent.action.QUICKBOOT_POWERON")) {
            app.sendBroadcast(Intent(action))
            idle()
            val service = shadowOf(app).nextStartedService
            assertEquals(BootForegroundService::class.java.name, service.component!!.className)
            assertEquals("boot_completed", service.getStringExtra("source"))
        }
        // Three boots leave a single alarm, since each scheduling reuses request code 1001 and
        // replaces the last.
        assertRestartAlarmAt(app, 0, 15)
    }

    @Test
    fun alarmIsTodayWhenStillAheadElseTomorrow() {
        for (minutes in listOf(2, -2)) {
            // Seconds are cut to 0: at 10:00:30, +2 gives 10:02, still ahead today, while -2 gives
            // 9:58, already past, so it moves to tomorrow, just under 24 h ahead and within the
            // day limit.
            val time = Calendar.getInstance().apply { add(Calendar.MINUTE, minutes) }
            AlarmScheduler.scheduleDailyRestart(app, time[Calendar.HOUR_OF_DAY], time[Calendar.MINUTE])
            assertRestartAlarmAt(app, time[Calendar.HOUR_OF_DAY], time[Calendar.MINUTE])
        }
    }

    @Test
    fun foregroundServiceLaunchesTheAppAndStops() {
        val events = ArrayList<Lifecycle.Event>()
        val controller = Robolectric.buildService(BootForegroundService::class.java)
        val service = controller.get()
        // The observer is added before create so ON_CREATE is seen too.
        service.lifecycle.addObserver(LifecycleEventObserver { _, event -> events += event })
        controller.create()

        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("boot_service_channel")
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertEquals("boot_service_channel", notification.channelId)
        assertEquals("QLine App", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Starting QLine...", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.drawable.images, notification.smallIcon.resId)

        // A boot start answers START_NOT_STICKY, and the service then stops itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Intent().putExtra("source", "boot_completed"), 0, 1))
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        // The service's own lifecycle went through these four events in order.
        assertEquals(listOf(Lifecycle.Event.ON_CREATE, Lifecycle.Event.ON_START, Lifecycle.Event.ON_STOP,
            Lifecycle.Event.ON_DESTROY), events)

        val launch = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // The boot source sets launched_from_boot only.
        assertEquals(listOf(true, false), launchFlags(launch))
    }

    @Test
    fun serviceSourceSetsTheLaunchFlags() {
        // One service instance takes all three starts; each start launches the activity again.
        val service = Robolectric.buildService(BootForegroundService::class.java).create().get()
        val cases = listOf(
            Intent().putExtra("source", "scheduled_restart") to listOf(false, true),
            Intent().putExtra("source", "unknown_source") to listOf(false, false),
            null to listOf(false, false))
        // A null intent is handled like an unknown source: neither flag is set.
        for ((intent, flags) in cases) {
            service.onStartCommand(intent, 0, 1)
            assertEquals(flags, launchFlags(shadowOf(app).nextStartedActivity))
        }
    }

    /**
     * A missing extra reads as false.
     */
    private fun launchFlags(launch: Intent) = listOf(
        launch.getBooleanExtra("launched_from_boot", false),
        launch.getBooleanExtra("launched_from_scheduled_restart", false))

    @Test
    fun scheduledRestartAsksForTheServiceAndSchedulesTheNext() {
        // An intent without an action schedules nothing, while a boot action sets the alarm but
        // starts no service.
        RestartAlarmReceiver().onReceive(app, Intent())
        assertEquals(0, restartAlarms(app).size)
        RestartAlarmReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        assertRestartAlarmAt(app, 0, 15)

        // Firing the alarm delivers SCHEDULED_RESTART; after idle the service is started with the
        // scheduled_restart source, and the alarm is set again for the next 0:15.
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(restartAlarms(app).single())
        idle()
        assertEquals("scheduled_restart", shadowOf(app).nextStartedService.getStringExtra("source"))
        assertRestartAlarmAt(app, 0, 15)
    }

    @Test
    fun mainActivitySchedulesTheAlarmAndCleansUp() {
        val launch = Intent(app, MainActivity::class.java).putExtra("launched_from_boot", true).putExtra("restarted", true)
        val started = System.nanoTime()
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        // Setting up this launch takes at least two seconds.
        assertTrue(System.nanoTime() - started >= 2_000_000_000L)
        assertRestartAlarmAt(app, 0, 15)

        // The log is cleared so that only commands from the lifecycle calls below are counted.
        deviceLog.delete()
        controller.pause().resume().pause().stop().destroy()
        assertEquals(listOf("am broadcast -a android.intent.action.MEDIA_MOUNTED", "am force-stop com.android.providers.media",
            "am force-stop com.google.android.tts"), awaitDeviceLog(3))
        val logs = ShadowLog.getLogsForTag("MainActivity").map { it.msg }
        for (line in listOf("App restarted successfully", "App launched from boot", "Activity paused - cleaning up resources",
                "Activity resumed", "Activity destroyed", "Native resources cleared")) {
            assertTrue(line, line in logs)
        }
    }
}
