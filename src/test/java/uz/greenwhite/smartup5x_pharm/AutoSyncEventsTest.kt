/*
 * Checks what the auto-sync side sends to Dart and what SmartupApp.attach does at start. attach
 * schedules due syncs as unique work, reports has_auto_sync and purges expired logs. Syncs are
 * configured by saving SERVERS, FILIAL_SETTINGS and FILIAL_LAST_SYNC_TIME rows through ref_dao,
 * and then attach runs the start steps again against them. sent reads the recorded calls to Dart
 * for one method name.
 */
package uz.greenwhite.smartup5x_pharm

import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.sync2.SyncInfo
import app.sync2.SyncLog
import app.sync2.SyncStorage
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import syncevents.SyncRegistry
import uz.greenwhite.auto_sync.ref.AutoSyncDatabase
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** Events sent to Dart and the auto-sync steps of the app's start (AutoSyncSetup.attachTo). */
@RunWith(RobolectricTestRunner::class)
class AutoSyncEventsTest {
    private val app = RuntimeEnvironment.getApplication() as SmartupApp
    private val controller = AppHarness.start()
    private val dart = AppHarness.dart(controller)
    private val db = AutoSyncDatabase.getInstance(app)

    private fun call(m: String, vararg a: Pair<String, String>) =
        AppHarness.call(dart, "uz.greenwhite.auto_sync_channel", m, mapOf(*a))

    /**
     * The arguments of each recorded call to Dart with that method, in order.
     */
    private fun sent(method: String) = dart.getSent().filter { it.call.method == method }.map { it.call.arguments }

    @Test
    fun nativeRefSaveReachesDartOnMainThreadUntilDetached() {
        val store = SyncStorage.getStorage(db)
        store.saveLastSyncTime("e1", 1, 42L)
        // The event is posted to the main looper, so nothing is seen before the looper is idled.
        assertTrue(dart.getSent().isEmpty())
        ShadowLooper.idleMainLooper()
        // The key is "server#filial" and the time is stored as text.
        assertEquals(listOf(mapOf("server_id" to "e1#1", "code" to "FILIAL_LAST_SYNC_TIME", "value" to "42")), sent("ref_dao"))

        // After the activity is destroyed, a later save and a dispatch no longer reach Dart, so
        // only the one earlier event remains.
        controller.destroy()
        store.saveLastSyncTime("e1", 1, 43L)
        SyncRegistry.instance.dispatch(SyncInfo.create("e1", 1))
        ShadowLooper.idleMainLooper()
        assertEquals(1, dart.getSent().size)
    }

    @Test
    fun dueScheduledSyncRunsAtStartAndReportsHasAutoSync() {
        val server = MockWebServer()
        // The single queued reply is for the sync request. The server is started before its url is
        // read.
        server.enqueue(MockResponse().setBody("T1\tdata"))
        server.start()
        call("ref_dao", "method" to "save", "server_id" to "h1", "code" to "SERVERS",
            "value" to """{"server_id":"h1","url":"${server.url("/")}","login":"tok"}""")
        // Filials 3 and 4 share the server and an interval of 60. Only 4 gets a last sync time of
        // now, so only 3 is due.
        for (f in 3..4) call("ref_dao", "method" to "save", "server_id" to "h1#$f", "code" to "FILIAL_SETTINGS",
            "value" to """{"server_id":"h1","filial_id":$f,"project_code":"trade","auto_sync_interval":60}""")
        call("ref_dao", "method" to "save", "server_id" to "h1#4", "code" to "FILIAL_LAST_SYNC_TIME", "value" to "${System.currentTimeMillis()}")

        app.attach(app)
        val workManager = WorkManager.getInstance(app)
        // Unique work is named "<server>#<filial>_sync", and filial 4 has none because it synced
        // just now.
        assertTrue(workManager.getWorkInfosForUniqueWork("h1#4_sync").get().isEmpty())
        val work = workManager.getWorkInfosForUniqueWork("h1#3_sync").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // The worker has run synchronously, and idling delivers the has_auto_sync event it posted.
        ShadowLooper.idleMainLooper()

        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        // The sync request goes to this path on the saved url, with the saved login sent as the
        // token header.
        assertEquals("/b/core/mt/sync:sync", request.path)
        assertEquals("tok", request.getHeader("token"))
        assertEquals(listOf(mapOf("filial_id" to 3)), sent("has_auto_sync"))
        server.shutdown()
    }

    @Test
    fun expiredLogsGoAtStartAndCurrentOnesStay() {
        val current = SyncInfo.create("x1", 2).toLog()
        db.logDao.insert(current)
        // Builds logs that expired 1, 29, 57 and so on up to 337 days ago, in steps of 28.
        for (k in 1..365 step 28) {
            val c = Calendar.getInstance().apply { add(Calendar.DATE, -k) }
            // Calendar months start at 0, hence the +1.
            val expiry = SyncLog.formatExpiry(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE))
            db.logDao.insert(SyncLog("old$k", "x1", "2", "", "", "", "", "", "", "", "", "", "", "", "", "A", expiry, "", ""))
        }
        app.attach(app)
        // Only the unexpired log survives attach.
        assertEquals(listOf(current.toMap()), call("auto_sync_log", "method" to "load_all", "server_id" to "x1", "filial_id" to "2").value)
    }
}
