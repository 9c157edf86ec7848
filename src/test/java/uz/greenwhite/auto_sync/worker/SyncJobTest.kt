/*
 * Starts the app through AppHarness and calls its auto-sync method channel as Dart would, with a
 * MockWebServer acting as the sync server. Server rows and settings are first written through the
 * ref_dao method. sync then reads an entries file, posts it, and answers with paths of files
 * holding the server's reply lines, while auto_sync_log and ref_dao loads show what was recorded.
 * WorkManager's test driver decides when queued work runs, so a channel sync for a filial with
 * scheduled work pending is answered by that work.
 */
package uz.greenwhite.auto_sync.worker

import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.network.AvailableIdsFiles
import io.flutter.embedding.engine.dart.DartExecutor
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import uz.greenwhite.smartup5x_pharm.AppHarness

/** sync, sync_is_run and update_available_ids through the auto-sync channel, a MockWebServer as the sync server. */
@RunWith(RobolectricTestRunner::class)
class SyncJobTest {
    private val ch = "uz.greenwhite.auto_sync_channel"
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * JUnit makes a new instance for each test, so each test starts its own app and mock server.
     */
    private val dart: DartExecutor = AppHarness.dart(AppHarness.start())

    @After
    fun stop() = server.shutdown()

    private fun call(method: String, args: Map<String, Any?>) = await(AppHarness.call(dart, ch, method, args))

    private fun await(r: AppHarness.Reply): AppHarness.Reply {
        // Makes up to 500 tries 10 ms apart, about five seconds, idling the main looper between
        // them so a reply posted there can land. An unanswered reply is still returned, and the
        // assertions catch it.
        for (i in 0 until 500) if (!r.answered) { Thread.sleep(10); ShadowLooper.idleMainLooper() }
        return r
    }

    private fun save(serverId: String, code: String, value: String) =
        call("ref_dao", mapOf("method" to "save", "server_id" to serverId, "code" to code, "value" to value))

    /** Stores the server row as Dart does and sets the sending mode. */
    private fun serverRow(id: String, combined: Boolean) {
        save(id, "SERVERS", """{"server_id":"$id","url":"${server.url("/")}","login":"tok"}""")
        // Stored under server id -1, not under the server's own id. Y posts all entries in one
        // request and N posts one request per entry, as the tests show.
        save("-1", "DISABLE_SENDING_ENTITIES_SEPARATELY", if (combined) "Y" else "N")
    }

    private fun sync(id: String, filial: String, entries: String = """[{"a":1},{"b":2}]"""): AppHarness.Reply {
        // The entries go through a file whose path the sync call passes; by default it holds two
        // entries.
        val file = File(app.filesDir, "entries.json").apply { writeText(entries) }
        return call("sync", mapOf("server_id" to id, "filial_id" to filial, "project_code" to "pc",
            "entries_file_path" to file.path))
    }

    private fun reply(vararg bodies: String) = bodies.forEach { server.enqueue(MockResponse().setBody(it)) }
    /**
     * Waits up to five seconds for the next request; the !! fails the test if none arrives.
     */
    private fun body() = server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()
    private fun logs(id: String) =
        call("auto_sync_log", mapOf("method" to "load_all", "server_id" to id, "filial_id" to "7")).value as List<*>
    private fun lines(r: AppHarness.Reply, key: String) = File((r.value as Map<*, *>)[key] as String).readLines()

    @Test
    fun syncSendsEachEntryAnswersFilesAndLogsThenExtraSyncAsksMissingIdsOnly() {
        serverRow("s1", combined = false)
        // One response per entry, since sending is separate; the second response's lines are split
        // across the entry, tape and available-ids files checked below.
        reply("E1", "S2\nTA#T1\t[\"1\",\"2\"]\ntape1")
        val first = sync("s1", "7")
        val req = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/b/core/mt/sync:sync", req.path)
        assertEquals(listOf("tok", "pc", "7"), listOf("token", "project_code", "filial_id").map { req.getHeader(it) })
        // No laststamp is stored yet, so it is empty; only the first of the separate requests
        // carries execute_tape.
        assertEquals("""{"laststamp":"","entries": [{"a":1}],"execute_tape": "N"}""", req.body.readUtf8())
        assertEquals("""{"laststamp":"","entries": [{"b":2}]}""", body())
        assertEquals(listOf("E1", "S2"), lines(first, "entry_file_path"))
        assertEquals(listOf("tape1"), lines(first, "tape_file_path"))
        assertEquals(listOf("TA#T1\t[\"1\",\"2\"]"), lines(first, "available_ids_file_path"))
        val log = logs("s1").single() as Map<*, *>
        assertEquals(listOf("200", "M", (first.value as Map<*, *>)["auto_sync_log_id"]),
            listOf(log["status_code"], log["sync_kind"], log["auto_sync_log_id"]))
        // Per-filial values live under server id s1#7, the server and filial joined by #.
        val info = call("ref_dao", mapOf("method" to "load", "server_id" to "s1#7", "code" to "SYNC_INFO")).value
        assertTrue(info as String, info.contains("\"auto_sync_log_id\":\"${log["auto_sync_log_id"]}\""))
        assertTrue(call("ref_dao", mapOf("method" to "load", "server_id" to "s1#7", "code" to "FILIAL_LAST_SYNC_TIME"))
            .value.toString().toLong() > 0)

        // update_available_ids puts this temporary file's content into the filial's
        // AvailableIdsFiles file, which the next sync compares against.
        val temp = (first.value as Map<*, *>)["available_ids_file_path"]
        assertEquals(true, call("update_available_ids",
            mapOf("server_id" to "s1", "filial_id" to 7, "temp_file_path" to temp)).value)
        assertEquals(File(temp as String).readText(), AvailableIdsFiles.getAvailableIdsFile(app, "s1", 7).readText())

        save("s1#7", "LASTSTAMP", "100")
        reply("E3", "TA#T1\t[\"1\",\"2\",\"3\"]\ntape2", "X1")
        val second = sync("s1", "7")
        // Drains the two entry requests; the third request is the extra sync.
        body(); body()
        val extra = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/b/core/mt/extra_sync:extra_sync", extra.path)
        // New ids minus stored ids: [1,2,3] less [1,2] gives [3], sent as numbers.
        assertEquals("""{"tapes": [{"tape_code":"T1","extra_ids":[3]}]}""", extra.body.readUtf8())
        assertEquals(listOf("X1"), lines(second, "extra_tape_file_path"))
        // One log has an empty extra status and the other has 200; sorting makes their load order
        // irrelevant.
        assertEquals(listOf("", "200"), logs("s1").map { (it as Map<*, *>)["extra_sync_status_code"] }.sortedBy { it as String })
    }

    @Test
    fun combinedSendingPostsAllEntriesInOneRequest() {
        serverRow("s2", combined = true)
        reply("S1")
        assertEquals(listOf("S1"), lines(sync("s2", "7"), "entry_file_path"))
        assertEquals("""{"laststamp":"","entries": [{"a":1},{"b":2}]}""", body())
        assertEquals(1, server.requestCount)
    }

    @Test
    fun theHttpLogHoldsNeitherTheTokenNorTheData() {
        val logged = mutableListOf<String>()
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        })
        serverRow("s6", combined = true)
        reply("S1")
        sync("s6", "7")
        // A request line is logged, so the capture works, yet no token header, entry body or
        // response body appears.
        assertTrue(logged.any { it.startsWith("--> POST") })
        assertTrue(logged.toString(), logged.none { it.startsWith("token:") || it.contains("{\"a\":1}") || it == "S1" })
    }

    @Test
    fun syncAskedWhileAScheduledRunIsPendingIsAnsweredByThatRun() {
        serverRow("s7", combined = true)
        reply("S1")
        SyncWorker.enqueue(app, "s7", server.url("/").toString(), "tok", "pc", 7, "", fromSchedule = true)
        val asked = AppHarness.call(dart, ch, "sync", mapOf("server_id" to "s7", "filial_id" to "7", "project_code" to "pc"))
        // The request waits for the pending scheduled run instead of answering at once.
        assertFalse(asked.answered)
        // Meeting the queued work's constraints lets it run, and its result answers the waiting
        // call.
        WorkManagerTestInitHelper.getTestDriver(app)!!
            .setAllConstraintsMet(WorkManager.getInstance(app).getWorkInfosForUniqueWork("s7#7_sync").get().single().id)
        assertEquals(listOf("S1"), lines(await(asked), "entry_file_path"))
    }

    @Test
    fun syncFailuresAnswerErrorsAndLogTheServerAnswer() {
        serverRow("s3", combined = true)
        server.enqueue(MockResponse().setResponseCode(500).setBody("boom"))
        val failed = sync("s3", "7")
        // A 500 fails the sync with an exception whose message is the response body, and the log
        // keeps both the status and that message.
        assertEquals("java.lang.Exception: boom", failed.errorMessage)
        assertEquals(listOf("500", "java.lang.Exception: boom"),
            (logs("s3").single() as Map<*, *>).let { listOf(it["status_code"], it["error_message"]) })

        assertEquals("error", sync("unknown", "7").errorCode)
        assertEquals("error", sync("s3", "x").errorCode)
        // The unknown server and the non-numeric filial fail before any request, so the count
        // stays at one.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun extraSyncReadsEveryAvailableIdsLineForm() {
        serverRow("s4", combined = true)
        save("s4#7", "LASTSTAMP", "100")
        // The stored lines take several forms: an array with a non-numeric id, a second line for
        // the same tape, a bare number, an empty array after a filled one, and a line without a
        // tab.
        AvailableIdsFiles.getAvailableIdsFile(app, "s4", 7).writeText(
            "TA#T1\t[\"1\",\"x\"]\nTA#T1\t[\"2\"]\nTA#T2\t505\nTA#T3\t[\"8\"]\nTA#T3\t[]\nTA#bad\n")
        reply("TA#T1\t[\"1\",\"2\",\"4\"]\nTA#T2\t[\"505\",\"6\"]\nTA#T3\t[\"8\"]", "X")
        sync("s4", "7")
        body()
        val extra = body()
        // Expected results: T1 gives 4, since 1 and 2 are stored; T2 gives 6, since 505 is stored
        // bare; T3 still sends 8, although an earlier stored line lists it. Each part is checked
        // on its own, so tape order doesn't matter.
        for (part in listOf("""{"tape_code":"T1","extra_ids":[4]}""", """{"tape_code":"T2","extra_ids":[6]}""",
                """{"tape_code":"T3","extra_ids":[8]}""")) {
            assertTrue(extra, extra.contains(part))
        }
    }

    @Test
    fun syncIsRunWhilePendingAndUpdateAvailableIdsErrors() {
        // Queued with unmet constraints, so sync_is_run reports the filial as running.
        SyncWorker.enqueue(app, "s5", "", "tok", "pc", 3, "", fromSchedule = true)
        val args = mapOf("server_id" to "s5", "filial_id" to 3)
        assertEquals(true, call("sync_is_run", args).value)
        val wm = WorkManager.getInstance(app)
        WorkManagerTestInitHelper.getTestDriver(app)!!
            .setAllConstraintsMet(wm.getWorkInfosForUniqueWork("s5#3_sync").get().single().id)
        // Once its constraints are met, the work runs to an end and the filial no longer counts as
        // running.
        assertEquals(false, call("sync_is_run", args).value)
        assertEquals("error", call("sync_is_run", mapOf("server_id" to "s5")).errorCode)

        // A missing temp_file_path and a path to a file that doesn't exist both answer error.
        assertEquals("error", call("update_available_ids", args).errorCode)
        val missing = call("update_available_ids", args + ("temp_file_path" to File(app.filesDir, "none").path))
        assertEquals("error", missing.errorCode)
    }
}
