/*
 * Checks SendGpsWorker's uploads against a MockWebServer saved as an auto-send server over the
 * channel. Each test saves a server and optionally a setting, inserts a track row and sets a GPS
 * status entry. It then queues responses and runs the worker by letting WorkManager's test driver
 * meet its constraints. Requests arrive in order: the track batch first, then the status. After a
 * success both are deleted locally, and after a 500 both stay. stop removes every saved server so
 * later tests start with none.
 */
package uz.greenwhite.gps_tracking_plugin.services

import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import api.ApiClient
import entity.GpsTrack
import io.flutter.embedding.engine.dart.DartExecutor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import status.GpsStatus
import tracking.TrackingRepository
import uz.greenwhite.gps_tracking_plugin.db.GpsTrackingDatabase
import uz.greenwhite.smartup5x_pharm.AppHarness
import uz.greenwhite.smartup5x_pharm.SmartupApp
import java.util.concurrent.TimeUnit

/** SendGpsWorker, run by WorkManager after the app's start, against a local server saved over the channel. */
@RunWith(RobolectricTestRunner::class)
class GpsBackgroundSendTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One local server per test; its url becomes the saved server url.
     */
    private val web = MockWebServer()
    private lateinit var dart: DartExecutor
    private val tracks = GpsTrackingDatabase.getOrCreate(app).getTrackDao()
    /**
     * A getter, so each use reads GpsStatus.getInstance again.
     */
    private val status get() = GpsStatus.getInstance(app)

    @Before
    fun start() {
        dart = AppHarness.dart(AppHarness.start())
    }

    @After
    fun stop() {
        // Removes through the channel rather than the DAO, so each server's settings go with it,
        // as GpsTrackingChannelTest shows.
        for (s in TrackingRepository.getServers(app))
            AppHarness.call(dart, "gps_tracking_plugin", "remove_auto_send_server", mapOf("server_id" to s.id))
        web.shutdown()
    }

    /**
     * With setting false only the server is saved. days null gives an active setting and "0" an
     * inactive one.
     */
    private fun server(id: String, setting: Boolean = true, days: String? = null) {
        AppHarness.call(dart, "gps_tracking_plugin", "save_auto_send_server",
            mapOf("server_id" to id, "url" to web.url("/").toString(), "token" to "tok-$id"))
        if (setting) AppHarness.call(dart, "gps_tracking_plugin", "save_setting",
            mapOf("client_id" to id, "filial_id" to "F$id", "work_days_count" to days))
    }

    /**
     * The row id joins client and filial as "s1#Fs1". Its "41.3,69.2" and "5" reappear
     * tab-separated at the end of the sent data.
     */
    private fun fix(id: String) = tracks.insert(GpsTrack("$id#F$id", id, System.currentTimeMillis().toString(),
        "", "", "41.3,69.2", "5", "gps", null, "F$id"))

    private fun runWorker() {
        (app as SmartupApp).initializeServices(app)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SendGpsWorker::class.java.name).get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
    }

    /**
     * Waits up to five seconds; !! fails the test when no request came.
     */
    private fun take(): RecordedRequest = web.takeRequest(5, TimeUnit.SECONDS)!!

    @Test
    fun postsBatchWithTokenDeletesItThenPostsStatusAndClearsIt() {
        server("s1"); fix("s1"); status.onGpsDisabled()
        // Two empty 200 replies, one for the batch and one for the status.
        web.enqueue(MockResponse()); web.enqueue(MockResponse())
        runWorker()

        val batch = take()
        assertEquals("/" + ApiClient.TRACKS_PATH, batch.path)
        // The token comes from the server, the filial from the setting, and "trade" is sent as the
        // project code.
        assertEquals(listOf("tok-s1", "Fs1", "trade"), listOf("token", "filial_id", "project_code").map { batch.getHeader(it) })
        val sent = JSONArray(batch.body.readUtf8()).getJSONObject(0)
        assertEquals("Fs1", sent.getString("filial_id"))
        assertTrue(sent.getString("data").endsWith("\t41.3\t69.2\t5\t0\t5\tT\n"))
        assertTrue(sent.getString("batch_id").isNotEmpty() && sent.getString("track_date").isNotEmpty())
        // An accepted batch deletes the tracks it carried.
        assertTrue(tracks.getTracksByClient("s1", "Fs1").isEmpty())

        val sentStatus = take()
        assertEquals("/" + ApiClient.STATUS_PATH, sentStatus.path)
        assertEquals("tok-s1", sentStatus.getHeader("token"))
        val body = JSONObject(sentStatus.body.readUtf8())
        assertTrue(body.has("battery") && body.has("local_time") && body.getJSONArray("gps_data").length() > 0)
        // An accepted status clears the recorded GPS data.
        assertTrue(status.getData().isEmpty())
    }

    @Test
    fun nonSuccessKeepsTracksAndStatus() {
        server("s2"); fix("s2"); status.onGpsEnabled()
        web.enqueue(MockResponse().setResponseCode(500)); web.enqueue(MockResponse().setResponseCode(500))
        runWorker()

        assertEquals("/" + ApiClient.TRACKS_PATH, take().path)
        assertEquals("/" + ApiClient.STATUS_PATH, take().path)
        // After the 500 the track row is still there to send again.
        assertEquals(1, tracks.getTracksByClient("s2", "Fs2").size)
        assertTrue(status.getData().isNotEmpty())
    }

    @Test
    fun serverWithoutSettingsGetsNothingAndInactiveSettingSendsNoTracks() {
        // s3 has a server but no setting; s4 has a setting with work_days_count "0", which makes
        // it inactive.
        server("s3", setting = false)
        server("s4", days = "0"); fix("s4")
        web.enqueue(MockResponse())
        runWorker()

        // Only one response is queued and only one request arrives: the status for s4. s3 gets
        // nothing, and s4 sends no batch.
        val only = take()
        assertEquals(listOf("/" + ApiClient.STATUS_PATH, "tok-s4"), listOf(only.path, only.getHeader("token")))
        assertEquals(1, web.requestCount)
        // The inactive client's track stays unsent.
        assertEquals(1, tracks.getTracksByClient("s4", "Fs4").size)
    }
}
