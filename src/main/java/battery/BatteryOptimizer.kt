/*
 * Schedules alarms that wake SchedulerReceiver every fifteen minutes, either as one inexact
 * repeating alarm or as a chain of single exact alarms.
 */
package battery

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import uz.greenwhite.gps_tracking_plugin.services.SchedulerReceiver

/**
 * Alarms that wake SchedulerReceiver, so tracking is switched by work time even while the app
 * sleeps.
 */
object BatteryOptimizer {
    /**
     * Fifteen minutes in milliseconds: 15 × 60 × 1000 = 900000.
     */
    private const val INTERVAL = 15 * 60 * 1000L

    // Inexact repeating alarm without an action: SchedulerReceiver then switches the service.
    @JvmStatic
    fun setupAlarms(context: Context) {
        alarmManager(context).setInexactRepeating(
            AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, INTERVAL, receiverIntent(context, null)
        )
    }

    // One exact alarm; SchedulerReceiver arms the next one when it fires.
    @JvmStatic
    fun scheduleExactAlarm(context: Context) {
        val alarmManager = alarmManager(context)
        val at = System.currentTimeMillis() + INTERVAL
        val intent = receiverIntent(context, "Scheduler.START_EXACT_ALARM")
        // From Android 12 exact alarms need a granted permission and setExact would throw without
        // it, so the inexact idle-allowed call is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
        }
    }

    @JvmStatic
    fun check(context: Context) = scheduleExactAlarm(context)

    private fun alarmManager(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Both alarms share request code 0, but intents with different actions are distinct, so the
     * repeating and the exact alarm keep separate PendingIntents; FLAG_IMMUTABLE is required from
     * Android 12.
     */
    private fun receiverIntent(context: Context, action: String?): PendingIntent = PendingIntent.getBroadcast(
        context, 0, Intent(context, SchedulerReceiver::class.java).setAction(action),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}
