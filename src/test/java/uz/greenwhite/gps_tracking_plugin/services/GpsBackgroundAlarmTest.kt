/*
 * Drives the app's background GPS triggers from a started app and checks what each one does to
 * GpsTrackService. The triggers are the periodic MyWorker, the repeating alarm and the exact alarm
 * that boot re-arms. Each test saves a setting over the gps_tracking_plugin channel through
 * AppHarness, fires a worker period or an alarm through Robolectric's shadows, and reads "start",
 * "stop" or "" from serviceAfter. Alarms are told apart by the action of their PendingIntent: the
 * repeating alarm has none, the exact alarm has the exact action.
 */
package uz.greenwhite.gps_tracking_plugin.services

import android.app.AlarmManager
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import status.GpsStatus
import uz.greenwhite.smartup5x_pharm.AppHarness
import uz.greenwhite.smartup5x_pharm.SmartupApp

/** MyWorker, SchedulerReceiver and the alarms of BatteryOptimizer, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class GpsBackgroundAlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarmManager = app.getSystemService(AlarmManager::class.java)!!
    /**
     * The shadow lists scheduledAlarms and can fire one as if it were due.
     */
    private val alarms = shadowOf(alarmManager)
    private lateinit var dart: DartExecutor
    /**
     * The action carried by the exact alarm's intent, so alarm(exact) can pick it out.
     */
    private val exact = "Scheduler.START_EXACT_ALARM"

    @Before
    fun start() {
        // Each test gets a fresh app and engine, so dart always points at this run's channels.
        dart = AppHarness.dart(AppHarness.start())
    }

    // Each test ends with its setting inactive, so no test sees another's active client.
    private fun setting(id: String, active: Boolean) = AppHarness.call(dart, "gps_tracking_plugin", "save_setting",
        mapOf("client_id" to id, "filial_id" to "F", "work_days_count" to if (active) null else "0"))

    /** What [action] did to GpsTrackService: "start", "stop" or "". */
    private fun serviceAfter(action: () -> Unit): String {
        val shadow = shadowOf(app)
        // Drains starts and stops already queued, for example by app start, so the reads below see
        // only what action caused. The loop body is empty because each next getter pops one entry.
        while (shadow.nextStartedService != null || shadow.nextStoppedService != null) Unit
        action()
        // Runs the main-thread work posted by the action before the queued intents are read.
        ShadowLooper.idleMainLooper()
        val name = GpsTrackService::class.java.name
        // Only the first start and the first stop after draining are read, and a start wins when
        // both happened.
        return if (shadow.nextStartedService?.component?.className == name) "start"
        else if (shadow.nextStoppedService?.component?.className == name) "stop" else ""
    }

    /**
     * The action of the intent saved in the alarm's PendingIntent, which is null for the repeating
     * alarm.
     */
    private fun action(alarm: ShadowAlarmManager.ScheduledAlarm) = shadowOf(alarm.operation).savedIntent.action
    /**
     * single throws when no alarm, or more than one, carries the action, so every lookup also
     * asserts exactly one match.
     */
    private fun alarm(action: String?) = alarms.scheduledAlarms.single { action(it) == action }

    @Test
    fun myWorkerStartsOrStopsServiceByActiveClients() {
        setting("w1", true)
        // Enqueued by the app's initializer, the worker runs at once (no constraints).
        assertEquals("start", serviceAfter { (app as SmartupApp).initializeServices(app) })
        // The unique work name is the worker's class name, and single asserts that it was enqueued
        // once.
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork(MyWorker::class.java.name).get().single().id
        setting("w1", false)
        // setPeriodDelayMet runs the next period at once, now that the setting is inactive.
        assertEquals("stop", serviceAfter { WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(id) })
    }

    @Test
    fun repeatingAlarmSwitchesServiceByWorkTimeAndRecordsGpsState() {
        setting("r1", true)
        // Clearing first makes the size check below count only what this one firing recorded.
        GpsStatus.getInstance(app).clear()
        assertEquals("start", serviceAfter { alarms.fireAlarm(alarm(null)) })
        assertEquals(1, GpsStatus.getInstance(app).getData().size)
        setting("r1", false)
        assertEquals("stop", serviceAfter { alarms.fireAlarm(alarm(null)) })
    }

    @Test
    fun bootReArmsAlarmsAndWorkersOnceAndExactAlarmReArmsItselfOnly() {
        // Empties the alarm list, so the count of 2 below comes from boot alone.
        alarmManager.cancelAll()
        val workManager = WorkManager.getInstance(app)
        // Sends boot twice and collects both worker ids each time. Equal ids show that the second
        // boot kept the existing unique work instead of replacing it.
        val ids = (1..2).map {
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            ShadowLooper.idleMainLooper()
            listOf(MyWorker::class.java, SendGpsWorker::class.java).map {
                val work = workManager.getWorkInfosForUniqueWork(it.name).get().single()
                assertEquals(WorkInfo.State.ENQUEUED, work.state)
                work.id
            }
        }
        assertEquals(ids[0], ids[1])
        assertEquals(2, alarms.scheduledAlarms.size)
        // The repeating alarm has a positive interval and the exact alarm has none.
        assertTrue(alarm(null).interval > 0 && alarm(exact).interval == 0L)

        // Cancelling the repeating alarm leaves only the exact alarm, so the list after firing
        // shows what that alarm scheduled.
        alarmManager.cancel(alarm(null).operation!!)
        // Firing the exact alarm changes no service and schedules that alarm again, and only that
        // alarm.
        assertEquals("", serviceAfter { alarms.fireAlarm(alarm(exact)) })
        assertEquals(listOf(exact), alarms.scheduledAlarms.map { action(it) })
    }
}
