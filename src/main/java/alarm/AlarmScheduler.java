package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.example.hmg_qline.hmg_qline.RestartAlarmReceiver;

import java.util.Calendar;

/**
 * Schedules the restart alarm; each alarm fires only once, so RestartAlarmReceiver sets the next
 * one.
 */
public final class AlarmScheduler {

    private static final String TAG = "AlarmScheduler";

    /**
     * Sets a one-shot exact alarm for the next hour:minute. The PendingIntent is the same one that
     * the channel's cancelRestartAlarm cancels, so scheduling again replaces the earlier alarm;
     * RestartAlarmReceiver schedules again after each firing, which makes the restart daily.
     */
    public static void scheduleDailyRestart(Context context, int hour, int minute) {
        long now = System.currentTimeMillis();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(now);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // A time that has passed today fires tomorrow.
        if (time.getTimeInMillis() <= now) {
            // DAY_OF_YEAR rolls over into the next year too. A time equal to now also moves a day,
            // so the trigger is always in the future.
            time.add(Calendar.DAY_OF_YEAR, 1);
        }

        Intent intent = new Intent(context, RestartAlarmReceiver.class);
        intent.setAction("com.example.hmg_qline.SCHEDULED_RESTART");
        // Code 1001, this action and this receiver must match what cancelling builds, or the
        // cancel misses and an old alarm stays set.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1001, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device, and AllowWhileIdle lets the alarm fire in Doze.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
        Log.d(TAG, "Restart alarm set for " + time.getTime());
    }
}
