/*
 * Calls the auto-sync channel's ref_dao and auto_sync_log methods as Dart does and checks the
 * answers against AutoSyncDatabase. ref_dao stores values keyed by server_id and code.
 * auto_sync_log returns logs saved through SyncStorage as maps. Unknown names answer
 * notImplemented, and a missing server_id throws.
 */
package uz.greenwhite.smartup5x_pharm

import app.sync2.SyncInfo
import app.sync2.SyncStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uz.greenwhite.auto_sync.ref.AutoSyncDatabase

/** Channel uz.greenwhite.auto_sync_channel from the app's start, the Dart side calling. */
@RunWith(RobolectricTestRunner::class)
class AutoSyncChannelTest {
    private val dart = AppHarness.dart(AppHarness.start())

    /**
     * All arguments go as strings in one map, and ref_dao and auto_sync_log take their sub-method
     * in the "method" key.
     */
    private fun call(m: String, vararg a: Pair<String, String>) =
        AppHarness.call(dart, "uz.greenwhite.auto_sync_channel", m, mapOf(*a))

    @Test
    fun refDaoSavesAndLoadsWithoutEvent() {
        // A save answers "S".
        assertEquals("S", call("ref_dao", "method" to "save", "server_id" to "r1", "code" to "RC", "value" to "v1").value)
        call("ref_dao", "method" to "save", "server_id" to "r2", "code" to "RC", "value" to "v2")
        assertEquals("v1", call("ref_dao", "method" to "load", "server_id" to "r1", "code" to "RC").value)
        // An unknown key answers an empty string, not null.
        assertEquals("", call("ref_dao", "method" to "load", "server_id" to "r3", "code" to "RC").value)
        // load_with_code returns the value of every server_id saved with that code. It is sorted
        // because no order is asserted.
        assertEquals(listOf("v1", "v2"), (call("ref_dao", "method" to "load_with_code", "code" to "RC").value as List<*>).sortedBy { "$it" })
        // Saving from the Dart side sends no event back to Dart.
        assertTrue(dart.getSent().isEmpty())
    }

    @Test
    fun storedLogComesBackThroughLoadAndLoadAll() {
        // The log belongs to server "l1" and filial 5, which load_all is asked for as the string
        // "5".
        val log = SyncInfo.create("l1", 5).toLog()
        SyncStorage.getStorage(AutoSyncDatabase.getInstance(RuntimeEnvironment.getApplication())).saveLog(log)
        assertEquals(log.toMap(), call("auto_sync_log", "method" to "load", "auto_sync_log_id" to log.autoSyncLogId).value)
        assertEquals(listOf(log.toMap()), call("auto_sync_log", "method" to "load_all", "server_id" to "l1", "filial_id" to "5").value)
        // An unknown id gives an empty map, and an empty filial_id or a missing server_id gives an
        // empty list.
        assertEquals(emptyMap<String, String>(), call("auto_sync_log", "method" to "load", "auto_sync_log_id" to "none").value)
        assertEquals(emptyList<Any>(), call("auto_sync_log", "method" to "load_all", "server_id" to "l1", "filial_id" to "").value)
        assertEquals(emptyList<Any>(), call("auto_sync_log", "method" to "load_all", "filial_id" to "5").value)
    }

    @Test
    fun unknownNamesAnswerNotImplementedAndMissingServerIdThrows() {
        assertTrue(call("ref_dao", "method" to "delete").notImplemented)
        assertTrue(call("auto_sync_log", "method" to "delete").notImplemented)
        assertTrue(call("no_such_method").notImplemented)
        // The exception reaches this thread because AppHarness runs the handler on the main looper
        // within the call.
        val e = assertThrows(NullPointerException::class.java) { call("ref_dao", "method" to "load", "code" to "RC") }
        assertEquals("ref_dao load server_id is required", e.message)
    }
}
