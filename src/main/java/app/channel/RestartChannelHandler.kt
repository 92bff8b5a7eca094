/*
 * Dispatches by an integer kind to one of several unrelated single-method callbacks, all carried
 * by one class whose target field holds the object each branch casts and uses. As a Flutter
 * method-channel handler it treats target as the main activity and maps method names to app
 * restart, root reboot, shell-script, alarm and resource-clearing actions. Each of those actions
 * answers through MethodChannel.Result. The other callbacks feed player listeners and metrics
 * collectors, subtitle outputs, codec scoring, time-to-sample conversion, view matching, key-event
 * replies and a shared component lookup. A mismatch between kind, target and the calling interface
 * shows up as a ClassCastException at the cast.
 */
package app.channel

import alarm.AlarmScheduler
import analytics.EventContext
import analytics.MetricsCollector
import android.view.View
import app.coroutines.SampleEncoder
import callbacks.Provider
import callbacks.Receiver
import com.example.hmg_qline.hmg_qline.MainActivity
import com.example.hmg_qline.hmg_qline.RestartAlarmReceiver
import engine.DecoderCounts
import engine.PlaybackSnapshot
import engine.SharedComponent
import extractor.TrackEntry
import extractor.TrackReader
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import keyboard.KeyResponseHandler
import media.CodecInfo
import media.CodecLookup
import media.CodecScorer
import player.DeviceDetails
import player.PlaybackError
import player.PlaybackSettings
import player.PlayerListener
import player.TrackFormat
import player.TrackInfo
import render.CueRenderer
import seek.StreamInfo
import seek.TimeConverter
import source.LoadData
import source.LoadInfo
import subtitle.EncodedSample
import subtitle.SubtitleOutput
import subtitle.TimedCues
import tasks.ActivityTask
import text.Captions
import util.Numbers
import util.Transform
import util.ViewFilter

/**
 * kind picks the branch only inside applyTo and accept; every other callback ignores it and relies
 * on target's runtime type alone, so each instance must be used through the interface whose cast
 * matches its target.
 */
class RestartChannelHandler(private val kind: Int, private val target: Any?) : ListenerAction, Receiver, Transform,
    Provider, ViewFilter, CodecScorer, MethodChannel.MethodCallHandler, TimeConverter, BasicMessageChannel.Reply<Any?> {

    /**
     * Load-error variant: only loadData is kept, and kind 15 falls to the else branch of applyTo,
     * which copies its dataType into the collector's ioErrorType; the event time, load info, error
     * and cancel flag are dropped.
     */
    constructor(
        eventTime: EventContext,
        loadInfo: LoadInfo,
        loadData: LoadData,
        error: IOException,
        wasCanceled: Boolean
    ) : this(15, loadData)

    /**
     * Keeps target and kind as given and drops the event time.
     */
    constructor(eventTime: EventContext, target: Any?, kind: Int) : this(kind, target)

    /**
     * Fixes kind to 14, for which applyTo only casts the listener to MetricsCollector; neither the
     * Long value nor the event time is stored.
     */
    constructor(eventTime: EventContext, target: Any?, value: Long) : this(14, target)

    /**
     * Each known name answers through result.success or result.error, and unknown names through
     * result.notImplemented; the restartApp fallback can end the process before any answer is
     * sent.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method
        android.util.Log.d(
            "MainActivity",
            "MethodChannel call received: " + method
        )
        // The cast runs before the method name is checked, so even an unknown method fails with
        // ClassCastException unless target is the activity.
        val activity = target as MainActivity
        when (method) {
            "restartApp" -> {
                android.util.Log.d("MainActivity", "Restarting application")
                try {
                    // Try to restart the app properly
                    android.util.Log.d(
                        "MainActivity",
                        "Initiating app restart"
                    )
                    val packageManager = activity.packageManager
                    // getLaunchIntentForPackage returns null when the package has no launch entry;
                    // the else branch only logs that, and result.success is still sent afterwards.
                    val intent = packageManager.getLaunchIntentForPackage(
                        activity.packageName
                    )
                    if (intent != null) {
                        // Clear all activities and create fresh task
                        intent.addFlags(
                            android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                                or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )
                        // addFlags ORs into the existing flags, so NEW_TASK, CLEAR_TASK and
                        // CLEAR_TOP are all set on the launch intent.
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("restarted", true)

                        // Schedule the restart
                        val alarmManager = activity.getSystemService(
                            android.content.Context.ALARM_SERVICE
                        ) as android.app.AlarmManager
                        // Apps targeting recent Android versions must state PendingIntent
                        // mutability, hence FLAG_IMMUTABLE; FLAG_ONE_SHOT lets this PendingIntent
                        // be sent only once.
                        val pendingIntent = android.app.PendingIntent.getActivity(
                            activity, MainActivity.REQUEST_CODE, intent,
                            android.app.PendingIntent.FLAG_ONE_SHOT or
                                android.app.PendingIntent.FLAG_IMMUTABLE
                        )
                        // An RTC alarm 500 ms ahead of wall-clock time makes the system, not this
                        // process, start the launch activity; set() is inexact, so delivery may
                        // come later than that.
                        alarmManager.set(
                            android.app.AlarmManager.RTC,
                            System.currentTimeMillis() + 500, // 500ms
                            pendingIntent
                        )
                        android.util.Log.d(
                            "MainActivity",
                            "Restart scheduled via AlarmManager"
                        )

                        val handler = android.os.Handler(android.os.Looper.getMainLooper())
                        // ActivityTask is posted to the main looper to run after 100 ms, before
                        // the alarm's 500 ms mark.
                        handler.postDelayed(ActivityTask(15, activity), 100L)
                    } else {
                        android.util.Log.e(
                            "MainActivity",
                            "Could not create restart intent"
                        )
                    }
                } catch (e: Exception) {
                    android.util.Log.e(
                        "MainActivity",
                        "Error during restart: " + e.message
                    )

                    // Fallback: Try to at least restart the app
                    try {
                        // The fallback skips the alarm: it starts the launch activity directly,
                        // closes every activity in the affinity and ends the VM with exit(0), so
                        // once exit runs, result.success below is never reached.
                        android.util.Log.d("MainActivity", "Attempting fallback restart")
                        val intent = activity.packageManager
                            .getLaunchIntentForPackage(activity.packageName)
                        intent?.addFlags(
                            android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                                or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )
                        intent?.putExtra("restarted", true)
                        if (intent != null) {
                            activity.startActivity(intent)

                            // Finish the current activity
                            activity.finishAffinity()

                            // Force exit
                            Runtime.getRuntime().exit(0)
                        }
                    } catch (ex: Exception) {
                        android.util.Log.e(
                            "MainActivity",
                            "Fallback restart also failed: " + ex.message
                        )
                    }
                }
                result.success("App restart initiated")
            }
            "restartDevice" -> {
                android.util.Log.d("MainActivity", "Attempting device restart")
                try {
                    // This requires root access
                    android.util.Log.d(
                        "MainActivity",
                        "Attempting device restart (requires root)"
                    )
                    // Tried in order, stopping at the first whose process exits with 0; a non-zero
                    // exit moves on silently, while a thrown exception, such as for a missing su
                    // binary, is logged as a warning.
                    val commands = arrayOf(
                        arrayOf("su", "-c", "reboot"),
                        arrayOf("su", "-c", "reboot now"),
                        arrayOf("reboot")
                    )
                    var success = false
                    for (command in commands) {
                        try {
                            val process = Runtime.getRuntime().exec(command)
                            // waitFor blocks the calling thread until the command finishes.
                            val exitCode = process.waitFor()

                            if (exitCode == 0) {
                                success = true
                                android.util.Log.d(
                                    "MainActivity",
                                    "Device restart command executed successfully"
                                )
                                result.success("Device restart initiated")
                                break
                            }
                        } catch (e: Exception) {
                            android.util.Log.w(
                                "MainActivity",
                                "Reboot command failed: " + command.joinToString(" ")
                            )
                        }
                    }
                    // Still false only when no command returned 0, so result gets exactly one
                    // answer from this branch.
                    if (!success) {
                        android.util.Log.e(
                            "MainActivity",
                            "All reboot commands failed - device may not have root access"
                        )
                        result.error(
                            "RESTART_ERROR",
                            "Device restart failed - root access required",
                            null
                        )
                    }
                } catch (e: Exception) {
                    android.util.Log.e(
                        "MainActivity",
                        "Exception during device restart: " + e.message
                    )
                    result.error("RESTART_ERROR", "Device restart failed: " + e.message, null)
                }
            }
            "runShellScript" -> {
                android.util.Log.d("MainActivity", "Executing shell restart command")
                try {
                    android.util.Log.d(
                        "MainActivity",
                        "Executing shell restart script"
                    )

                    // Copy the script from assets
                    val scriptFile = activity.copyRestartScript()
                    // A null or missing file answers SCRIPT_ERROR without running anything.
                    if (scriptFile != null && scriptFile.exists()) {
                        // Make the script executable
                        val chmodProcess = Runtime.getRuntime().exec(
                            "chmod 755 " + scriptFile.absolutePath
                        )
                        // Waiting lets the mode change finish before the script is launched; the
                        // chmod exit code itself is not checked.
                        chmodProcess.waitFor()

                        // Execute the restart script
                        val process = Runtime.getRuntime().exec(
                            "su -c " + scriptFile.absolutePath
                        )
                        // exec(String) splits the command on whitespace, so the script path has to
                        // be free of spaces; exit code 0 answers success, and any other code is
                        // reported inside SHELL_ERROR.
                        val exitCode = process.waitFor()
                        if (exitCode == 0) {
                            result.success("Shell restart executed successfully")
                        } else {
                            result.error(
                                "SHELL_ERROR",
                                "Script execution failed with code: " + exitCode,
                                null
                            )
                        }
                    } else {
                        result.error(
                            "SCRIPT_ERROR",
                            "Could not copy script from assets",
                            null
                        )
                    }
                } catch (e: Exception) {
                    android.util.Log.e(
                        "MainActivity",
                        "Shell restart error: " + e.message
                    )
                    result.error("SHELL_EXCEPTION", e.message, null)
                }
            }
            "clearAudioCache" -> {
                android.util.Log.d("MainActivity", "Clearing audio cache")
                // Clear audio resources without restarting the app
                MainActivity.clearAudioResources()
                result.success("Audio cache cleared")
            }
            "scheduleRestartAlarm" -> {
                // Missing arguments default to 0 and 15, so a call with only hour 3 schedules 3:15
                // and one with neither schedules 0:15; the text is not zero-padded, so 3:05
                // appears as 3:5.
                val hour = call.argument<Int>("hour") ?: 0
                val minute = call.argument<Int>("minute") ?: 15

                android.util.Log.d(
                    "MainActivity",
                    "Scheduling restart alarm for " + hour + ":" + minute
                )

                // Any exception thrown while scheduling is reported as ALARM_ERROR carrying its
                // message.
                try {
                    // Schedule the next restart
                    AlarmScheduler.scheduleDailyRestart(activity, hour, minute)
                    android.util.Log.d(
                        "MainActivity",
                        "Restart alarm scheduled successfully for " + hour + ":" + minute
                    )
                    result.success("Restart alarm scheduled for " + hour + ":" + minute)
                } catch (e: Exception) {
                    android.util.Log.e(
                        "MainActivity",
                        "Error scheduling restart alarm: " + e.message
                    )
                    result.error("ALARM_ERROR", "Error scheduling restart alarm: " + e.message, null)
                }
            }
            "cancelRestartAlarm" -> {
                android.util.Log.d("MainActivity", "Cancelling restart alarm")

                // Cancel any scheduled restart alarms
                val alarmManager = activity.getSystemService(
                    android.content.Context.ALARM_SERVICE
                ) as android.app.AlarmManager
                // AlarmManager.cancel removes only alarms whose PendingIntent matches this one by
                // Intent.filterEquals and request code, so receiver class, action and request code
                // here must stay identical to those used when the restart alarm was scheduled;
                // extras are not compared.
                val intent = android.content.Intent(
                    activity,
                    RestartAlarmReceiver::class.java
                )
                intent.setAction("com.example.hmg_qline.SCHEDULED_RESTART")
                val pendingIntent = android.app.PendingIntent.getBroadcast(
                    activity,
                    1001,
                    intent,
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                        android.app.PendingIntent.FLAG_IMMUTABLE
                )
                // Cancelling when no matching alarm exists has no effect, and success is still
                // answered.
                alarmManager.cancel(pendingIntent)
                android.util.Log.d("AlarmScheduler", "Restart alarm cancelled")
                result.success("Restart alarm cancelled")
            }
            "requestExactAlarmPermission" -> {
                android.util.Log.d("MainActivity", "Requesting exact alarm permission")

                // On Android 12+ (API 31+), request SCHEDULE_EXACT_ALARM permission
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    // Below API 31 nothing is opened; on 31 and later the settings screen is
                    // started from the activity, and a failure to start it is only logged.
                    try {
                        val intent = android.content.Intent(
                            android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                        )
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        android.util.Log.e(
                            "AlarmScheduler",
                            "Error opening exact alarm settings: " + e.message
                        )
                    }
                }
                // Success means only that the request path ran, not that permission was granted;
                // canScheduleExactAlarms reports the actual state.
                result.success("Permission request initiated")
            }
            "canScheduleExactAlarms" -> {
                // Starts as true because canScheduleExactAlarms exists only from API 31, and
                // earlier versions do not gate exact alarms behind this permission.
                var exactAlarmPermissionGranted = true
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    val alarmManager = activity.getSystemService(
                        android.content.Context.ALARM_SERVICE
                    ) as android.app.AlarmManager
                    exactAlarmPermissionGranted = alarmManager.canScheduleExactAlarms()
                }
                android.util.Log.d(
                    "MainActivity",
                    "Can schedule exact alarms: " + exactAlarmPermissionGranted
                )
                result.success(exactAlarmPermissionGranted)
            }
            "reopenApp" -> {
                // REORDER_TO_FRONT moves an existing MainActivity instance to the top of its task
                // instead of creating another; if none exists, a new one is started.
                android.util.Log.d(
                    "MainActivity",
                    "reopenApp called, bringing app to foreground"
                )

                // Brings the app's task to the front of the activity stack
                activity.startActivity(
                    android.content.Intent(activity, MainActivity::class.java)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                )
                result.success("App brought to foreground")
            }
            "clearAllResources" -> {
                android.util.Log.d(
                    "MainActivity",
                    "Clearing all native resources"
                )

                // Runs synchronously before the answer, like clearAudioResources in
                // clearAudioCache, but calls the native-resource cleanup instead.
                MainActivity.clearNativeResources()
                result.success("All resources cleared")
            }
            else -> {
                android.util.Log.w(
                    "MainActivity",
                    "Method not implemented: " + method
                )
                // notImplemented tells the Dart caller the method is unknown rather than returning
                // a value or an error.
                result.notImplemented()
            }
        }
    }

    /**
     * Kinds 6 to 11 call PlayerListener methods and 12 to 15 update a MetricsCollector. Kind 9
     * unwraps the snapshot's selection to its track info, and kind 14 only checks the listener's
     * type. Any kind outside 6 to 14 reaches the else branch and is treated like 15.
     */
    override fun applyTo(listener: Any?) {
        when (kind) {
            6 -> (listener as PlayerListener).onTrackInfo(target as TrackInfo)
            7 -> (listener as PlayerListener).onDeviceDetails(target as DeviceDetails)
            8 -> (listener as PlayerListener).onCaptions(target as Captions)
            9 -> (listener as PlayerListener).onTrackInfo((target as PlaybackSnapshot).selection.trackInfo)
            10 -> (listener as PlayerListener).onPlaybackSettings(target as PlaybackSettings)
            11 -> (listener as PlayerListener).onCaptionList(target as List<*>)
            12 -> {
                val collector = listener as MetricsCollector
                val counts = target as DecoderCounts
                // Counts are added rather than assigned, so successive applies accumulate:
                // applying 3 and then 2 dropped buffers raises droppedFrames by 5.
                collector.droppedFrames += counts.droppedBuffers
                collector.playedFrames += counts.renderedBuffers
            }
            13 -> (listener as MetricsCollector).pendingError = target as PlaybackError
            14 -> listener as MetricsCollector
            else -> {
                val collector = listener as MetricsCollector
                collector.ioErrorType = (target as LoadData).dataType
            }
        }
    }

    /**
     * Kind 2 stores the cues as an encoded sample and may write it; every other kind passes them
     * unchanged to a CueRenderer.
     */
    override fun accept(value: Any?) {
        val timedCues = value as TimedCues
        when (kind) {
            2 -> {
                val output = target as SubtitleOutput
                val sample = EncodedSample(
                    timedCues.startTimeUs,
                    SampleEncoder.encode(timedCues.cues, timedCues.durationUs)
                )
                // The sample is kept in output.samples even when it is not written below.
                output.samples.add(sample)
                val startTimeUs = output.outputStartTimeUs
                // -9223372036854775807 marks an unset start time
                if (startTimeUs == -9223372036854775807L || timedCues.startTimeUs >= startTimeUs) {
                    // Written only when no start time is set or the cues start at or after it:
                    // with a start of 2,000,000 µs, cues at 1,500,000 µs are kept but not written.
                    output.writeSample(sample)
                }
            }
            else -> (target as CueRenderer).onTimedCues(timedCues)
        }
    }

    /**
     * Returns entry unchanged; the cast of target only checks that it is a TrackReader and throws
     * for anything else.
     */
    override fun apply(value: Any?): Any? {
        val entry = value as TrackEntry
        target as TrackReader
        return entry
    }

    // Returns 1 when the codec handles the format's MIME type (or its alternative) and supports the format.
    override fun score(value: Any?): Int {
        val codecInfo = value as CodecInfo
        val format = target as TrackFormat
        val mimeType = format.sampleMimeType
        val codecMimeType = codecInfo.mimeType
        // Either the exact MIME type or CodecLookup's alternative for the format counts as a
        // match; a match still scores 0 unless isFormatSupported accepts the format with false as
        // its second argument.
        val mimeMatches = codecMimeType == mimeType || codecMimeType == CodecLookup.alternativeMimeType(format)
        return if (!mimeMatches || !codecInfo.isFormatSupported(format, false)) 0 else 1
    }

    /**
     * Converts microseconds to a sample index by multiplying before dividing, which keeps
     * precision: 2,000,000 µs at 44,100 Hz gives 88,200. Numbers.constrain then gets 0 and
     * totalSamples - 1 as its bounds.
     */
    override fun targetTime(timeUs: Long): Long {
        val streamInfo = target as StreamInfo
        return Numbers.constrain(timeUs * streamInfo.sampleRate / 1000000L, 0L, streamInfo.totalSamples - 1L)
    }

    /**
     * True as soon as the view is an instance of any listed class, subclasses included; an empty
     * array gives false.
     */
    override fun matches(view: View): Boolean {
        val classes = target as Array<Class<*>>
        for (type in classes) {
            if (type.isInstance(view)) {
                return true
            }
        }
        return false
    }

    /**
     * A null reply, or a JSONObject without a boolean handled entry, leaves handled false, and the
     * response is sent regardless; a non-JSONObject reply throws ClassCastException, which the
     * catch does not cover. target is itself a RestartChannelHandler whose own target is the
     * KeyResponseHandler receiving the answer.
     */
    override fun reply(reply: Any?) {
        var handled = false
        try {
            if (reply != null) {
                val json: org.json.JSONObject = reply as org.json.JSONObject
                handled = json.getBoolean("handled")
            }
        } catch (e: org.json.JSONException) {
            android.util.Log.e(
                "KeyEventChannel",
                "Unable to unpack JSON message: " + e
            )
        }

        ((target as RestartChannelHandler).target as KeyResponseHandler).onResponse(handled)
    }

    /**
     * Hands back target after checking it is a SharedComponent; the cast throws for any other
     * object.
     */
    override fun get(): Any? {
        return target as SharedComponent
    }
}
