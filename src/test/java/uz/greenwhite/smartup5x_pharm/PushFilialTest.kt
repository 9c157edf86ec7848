/*
 * Checks that saving a last_filial_id pref for one server sends the install's push token to that
 * server only, with the server's auth token as the token header. The servers pref lists two
 * MockWebServers. The one that should be called has a single ok response queued, and the other has
 * none. After the send, the token is stored per server, and a second save with the token unchanged
 * sends nothing.
 */
package uz.greenwhite.smartup5x_pharm

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import pref.PrefEntry
import uz.greenwhite.room_plugin.kernel.PluginRoomDatabase
import java.util.concurrent.TimeUnit

/** MainActivity's `last_filial_id` listener sends the push token to that entry's server; one method: listeners outlive a test. */
@RunWith(RobolectricTestRunner::class)
class PushFilialTest {
    @Test
    fun savingLastFilialIdSendsTheTokenToThatServerOnlyAndOnlyOnce() {
        val app = RuntimeEnvironment.getApplication()
        AppHarness.start()
        val a = MockWebServer().apply { enqueue(MockResponse().setBody("ok")) }
        val b = MockWebServer()
        val dao = PluginRoomDatabase.getDatabase(app).getPrefDao()
        dao.insert(PrefEntry("-1", "servers", Gson().toJson(listOf(
            mapOf("server_id" to "fa", "server_url" to a.url("/").toString(), "token" to "auth-a"),
            mapOf("server_id" to "fb", "server_url" to b.url("/").toString(), "token" to "auth-b")))))
        // The stub's Task is already complete, so result is read directly; this is the token the
        // app is expected to send.
        val token = FirebaseMessaging.getInstance().token.result

        dao.save(PrefEntry("fa", "last_filial_id", "101"))
        ShadowLooper.idleMainLooper()
        val request = a.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("auth-a", request.getHeader("token"))
        assertEquals(token, request.body.readUtf8())
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        // The push_token pref is written after the response arrives, off the test thread. Waiting
        // for it keeps the second save from running before it and sending again.
        while (dao.find("fa", "push_token:auth-a")?.value != token) { check(System.nanoTime() < end); Thread.sleep(10) }
        assertNull(b.takeRequest(500, TimeUnit.MILLISECONDS))

        // The token now equals the one stored for that server: not sent again.
        dao.save(PrefEntry("fa", "last_filial_id", "102"))
        ShadowLooper.idleMainLooper()
        assertNull(a.takeRequest(500, TimeUnit.MILLISECONDS))
        assertEquals(1, a.requestCount)
    }
}
