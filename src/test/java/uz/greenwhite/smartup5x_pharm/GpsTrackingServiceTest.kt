/*
 * Drives GpsTrackService the way the Flutter side would, through method calls that AppHarness
 * sends on the gps_tracking_plugin channel, and checks what the service stores and which location
 * listeners it registers. Each test saves settings with save_setting first. startService then
 * calls start_tracking, grants or withholds the location permissions, and builds the service from
 * the intent that start_tracking queued. fix feeds one GPS location through the shadow
 * LocationManager, and load and load_last_gps_track_info read the stored rows back over the same
 * channel.
 */
package uz.greenwhite.smartup5x_pharm

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import io.flutter.embedding.engine.dart.DartExecutor
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import java.time.LocalTime
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import uz.greenwhite.gps_tracking_plugin.db.GpsTrackingDatabase
import uz.greenwhite.gps_tracking_plugin.services.GpsTrackService

/** GpsTrackService as start_tracking starts it: fixes, stored rows, listener limits, permission. */
@RunWith(RobolectricTestRunner::class)
class GpsTrackingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val ch = "gps_tracking_plugin"

    /**
     * Sends save_setting for client c and filial f. b, when given, becomes both begin_time and
     * end_time; otherwise both stay null.
     */
    private fun setting(dart: DartExecutor, c: String, f: String, d: String?, i: String?, b: String? = null) =
        AppHarness.call(dart, ch, "save_setting", mapOf("client_id" to c, "filial_id" to f,
            "distance" to d, "interval_time" to i, "begin_time" to b, "end_time" to b))

    /** start_tracking for [client], then the service from the intent it started, permission granted or not. */
    private fun startService(dart: DartExecutor, client: String, granted: Boolean = true): GpsTrackService {
        assertEquals(true, AppHarness.call(dart, ch, "start_tracking", mapOf("client_id" to client)).value)
        // Under Robolectric, start_tracking only queues the service start, so the test takes that
        // intent here and runs the service itself below.
        val intent = shadowOf(app).nextStartedService
        assertEquals(GpsTrackService::class.java.name, intent.component!!.className)
        // start_tracking has already returned true by this point, so only the service created
        // below sees whether permission was given.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // create() and then startCommand(0, 1) run onCreate and onStartCommand with start id 1 on
        // the test thread. get() returns the live service so a test can inspect it, as
        // withoutPermissionTheServiceStopsItself does.
        return Robolectric.buildService(GpsTrackService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun fix(lat: Double) {
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Longitude and accuracy are fixed at 69.2 and 5 m, which the stored rows echo (for
            // example "41.3,69.2" and the 5.0 fields). Elapsed realtime is stamped with the
            // current clock, so the fix has an age of zero.
            latitude = lat; longitude = 69.2; accuracy = 5f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        // Runs what the simulated fix posted to the main looper, so the service has handled it
        // before the caller reads anything back.
        ShadowLooper.idleMainLooper()
    }

    /**
     * The channel returns untyped values. The cast is unchecked, so a row holding a non-String
     * value would only fail where that value is read.
     */
    @Suppress("UNCHECKED_CAST")
    private fun load(dart: DartExecutor, method: String, c: String, f: String) =
        AppHarness.call(dart, ch, method, mapOf("client_id" to c, "filial_id" to f)).value as List<Map<String, String>>

    @Test
    fun fixFromAppStartComesBackInABatchAndIsThenGone() {
        val dart = AppHarness.dart(AppHarness.start())
        AppHarness.call(dart, ch, "save_auto_send_server", mapOf("server_id" to "e2e", "url" to "http://localhost/", "token" to "t"))
        // Distance 10 and interval 30 for filial 1; the 30 matches the 30 s the looper is advanced
        // before the second fix.
        setting(dart, "e2e", "1", "10", "30")
        startService(dart, "e2e")
        fix(41.3)

        val last = AppHarness.call(dart, ch, "load_last_gps_track_info", mapOf("client_id" to "e2e", "filial_id" to "1")).value as Map<*, *>
        assertEquals("41.3,69.2", last["location"])
        // time_millis comes back as a String; every time format checked below is derived from it.
        val millis = (last["time_millis"] as String).toLong()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        val text = notification.extras.getString(Notification.EXTRA_TEXT)!!
        // The notification with id 1 shows the fix time as hour:minute followed by year.month.day,
        // formatted in the default time zone.
        assertTrue(text, text.contains(SimpleDateFormat("HH:mm yyyy.MM.dd").format(Date(millis))))
        assertTrue(notification.actions.single().actionIntent.isImmutable)

        val batch = load(dart, "load_gps_tracks_for_sending", "e2e", "1").single()
        val time = SimpleDateFormat("HH:mm:ss").format(Date(millis))
        // One tab-separated line per fix: time of day, latitude, longitude, then 5.0, 0, 5.0 and
        // T, ending in a newline.
        assertEquals("$time\t41.3\t69.2\t5.0\t0\t5.0\tT\n", batch["data"])
        assertEquals(SimpleDateFormat("dd.MM.yyyy").format(Date(millis)), batch["track_date"])

        // A fix after the batch was handed out gets a batch of its own; the first keeps its id.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        fix(41.4)
        val batches = load(dart, "load_gps_tracks_for_sending", "e2e", "1")
        assertEquals(2, batches.size)
        assertEquals(batch, batches.single { it["batch_id"] == batch["batch_id"] })

        // Removing with the first batch's batch_id as request_id deletes only that batch's fix;
        // the 41.4 fix in the other batch stays.
        AppHarness.call(dart, ch, "remove_tracking", mapOf("client_id" to "e2e", "filial_id" to "1", "request_id" to batch["batch_id"]))
        assertEquals(listOf("41.4,69.2"), load(dart, "load_gps_tracks", "e2e", "1").map { it["location"] })
    }

    @Test
    fun aFixIsStoredOncePerActiveTrackingSetting() {
        val dart = AppHarness.dart(AppHarness.start())
        // LocalTime.toString begins with HH:mm, which substring(0, 5) keeps. Adding twelve hours
        // wraps past midnight, so 09:15 gives 21:15 and 14:00 gives 02:00; the result is never the
        // current minute.
        val away = LocalTime.now().plusHours(12).toString().substring(0, 5)
        setting(dart, "rows", "1", "10", "30")
        // Filial 2 has begin_time and end_time both set to that time, and filial 3 has no
        // distance; the asserts below expect neither to store the fix.
        setting(dart, "rows", "2", "10", "30", away)
        setting(dart, "rows", "3", null, "30")
        startService(dart, "rows")
        fix(41.3)
        // unique_id joins client and filial with #, so client rows and filial 1 give rows#1; a
        // single entry means the fix was stored once.
        assertEquals(listOf("rows#1"), load(dart, "load_gps_tracks", "rows", "1").map { it["unique_id"] })
        assertEquals(0, load(dart, "load_gps_tracks", "rows", "2").size + load(dart, "load_gps_tracks", "rows", "3").size)
    }

    @Test
    fun listenersTakeTheSmallestCappedLimitsAndAreRenewedEvery60s() {
        val dart = AppHarness.dart(AppHarness.start())
        // Empties the plugin's tables first, so only the two settings saved here take part in
        // choosing the smallest limits.
        GpsTrackingDatabase.getOrCreate(app).clearAllTables()
        setting(dart, "caps", "1", "50000", "7200")
        startService(dart, "caps")
        val gps = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER)
        // The requested 7200 s and 50000 m are capped: the GPS request holds 3_600_000 ms (3600 s)
        // and 10000 m.
        assertEquals(listOf(3_600_000L, 10000f), listOf(gps.last().intervalMillis, gps.last().minUpdateDistanceMeters))

        setting(dart, "caps", "2", "500", "300")
        // Advancing 60 s lets the periodic renewal re-read the settings. Filial 2's 300 s and 500
        // m are now the smallest, and both providers' latest requests carry them.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            val r = shadowOf(lm).getLocationRequests(provider).last()
            assertEquals(listOf(300_000L, 500f), listOf(r.intervalMillis, r.minUpdateDistanceMeters))
        }
        // Renewal must not stack passive listeners: after one renewal there is still exactly one.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).size)
    }

    @Test
    fun withoutPermissionTheServiceStopsItself() {
        val dart = AppHarness.dart(AppHarness.start())
        setting(dart, "perm", "1", "10", "30")
        val service = startService(dart, "perm", granted = false)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // No provider has any listener, so the service registered none before stopping.
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size)
    }
}
