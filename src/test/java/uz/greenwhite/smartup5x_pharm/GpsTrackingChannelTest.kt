/*
 * Calls the gps_tracking_plugin channel as the Dart side and checks the rows it leaves in
 * gps_tracking_database and the service intents it sends. save_auto_send_server and save_setting
 * validate their arguments before saving. start_tracking starts GpsTrackService only when it finds
 * an active setting, and stop_tracking stops the service.
 */
package uz.greenwhite.smartup5x_pharm

import entity.AutoSendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uz.greenwhite.gps_tracking_plugin.db.GpsTrackingDatabase
import uz.greenwhite.gps_tracking_plugin.services.GpsTrackService

/** The gps_tracking_plugin channel as the Dart side calls it, against gps_tracking_database. */
@RunWith(RobolectricTestRunner::class)
class GpsTrackingChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ch = "gps_tracking_plugin"
    private val dart = AppHarness.dart(AppHarness.start())
    /**
     * A getter, so getOrCreate is called on each use.
     */
    private val db get() = GpsTrackingDatabase.getOrCreate(app)

    private fun call(method: String, args: Map<String, String?>? = null) = AppHarness.call(dart, ch, method, args)

    @Test
    fun serversAreSavedAndRemovedWithTheirSettings() {
        call("save_auto_send_server", mapOf("server_id" to "s1", "url" to "http://localhost/", "token" to "tk"))
        assertTrue(db.getAutoSendSettingDao().getAll().contains(AutoSendServer("s1", "http://localhost/", "tk")))
        for (missing in listOf("server_id", "url", "token")) {
            // Drops one key each round. The error code names the missing key, and no row for s2 is
            // saved.
            val args = mapOf("server_id" to "s2", "url" to "u", "token" to "t") - missing
            assertEquals("$missing is must be not null", call("save_auto_send_server", args).errorCode)
        }
        assertTrue(db.getAutoSendSettingDao().getAll().none { it.id == "s2" })

        // Gives s1 a setting so that removing the server can be seen to remove it too.
        call("save_setting", mapOf("client_id" to "s1", "filial_id" to "1"))
        call("remove_auto_send_server", mapOf("server_id" to "s1"))
        assertTrue(db.getAutoSendSettingDao().getAll().none { it.id == "s1" })
        assertEquals(0, db.getSettingsDao().getByClientId("s1").size)
    }

    @Test
    fun settingsAreSavedStampedNow() {
        val before = System.currentTimeMillis()
        call("save_setting", mapOf("client_id" to "c1", "filial_id" to "2", "distance" to "10",
            "interval_time" to "30", "begin_time" to "08:00", "end_time" to "18:00", "work_days_count" to "5"))
        val saved = db.getSettingsDao().getByClientId("c1").single()
        assertEquals(listOf("2", "10", "30", "08:00", "18:00", "5"), with(saved) {
            listOf(filialId, distance, intervalTime, beginTime, endTime, workDaysCount) })
        // updatedAt falls between the two clock reads around the save.
        assertTrue(saved.updatedAt in before..System.currentTimeMillis())

        // A missing client_id or filial_id is reported by error code, and nothing is saved.
        assertEquals("client is must be not null", call("save_setting", mapOf("filial_id" to "2")).errorCode)
        assertEquals("filial_id is must be not null", call("save_setting", mapOf("client_id" to "c2")).errorCode)
        assertEquals(0, db.getSettingsDao().getByClientId("c2").size)
    }

    @Test
    fun startTrackingStartsTheServiceOnlyForAnActiveSettingAndStopTrackingStopsIt() {
        // Clears every table so that no earlier test's active setting answers.
        db.clearAllTables()
        call("save_setting", mapOf("client_id" to "off", "filial_id" to "1", "work_days_count" to "0"))
        // The inactive client, an unknown client and no client all answer false and start nothing.
        for (args in listOf(mapOf("client_id" to "off"), mapOf("client_id" to "none"), mapOf())) {
            assertEquals(false, call("start_tracking", args).value)
        }
        assertNull(shadowOf(app).nextStartedService)

        call("save_setting", mapOf("client_id" to "on", "filial_id" to "1"))
        // While "on" is the only setting saved, an empty, null or absent client_id also answers
        // true and starts the service.
        for (args in listOf(mapOf("client_id" to "on"), mapOf("client_id" to ""), mapOf("client_id" to null), mapOf())) {
            assertEquals(true, call("start_tracking", args).value)
            assertEquals(GpsTrackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        }
        // Takes no arguments.
        call("stop_tracking")
        assertEquals(GpsTrackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun noLastTrackGivesAnEmptyMapAndAnUnknownMethodIsNotImplemented() {
        // A client with no track answers an empty map.
        assertEquals(emptyMap<String, Any>(), call("load_last_gps_track_info", mapOf("client_id" to "nobody", "filial_id" to "1")).value)
        assertTrue(call("no_such_method").notImplemented)
    }
}
