/*
 * Runs the app's push handling end to end under Robolectric. deliver starts the declared messaging
 * service with an intent, and the messaging stub dispatches it synchronously to onNewToken or
 * onMessageReceived. Token sends are checked on the wire and by the push_token pref they leave
 * behind. Messages are checked through the push_messages pref, the posted notifications and the
 * PendingIntent fired by a tap. Work that finishes off the test thread is awaited with until,
 * which polls every 10 ms and fails after 10 s. Translations and the stored system_language row
 * are written straight into the database to steer the notification title.
 */
package uz.greenwhite.smartup5x_pharm

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.gson.Gson
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import pref.PrefEntry
import uz.greenwhite.room_plugin.kernel.PluginRoomDatabase
import java.util.concurrent.TimeUnit

/** Push jobs from the app's start: Android delivers to the service the manifest declares; each server is a MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each use asks PluginRoomDatabase for the database again instead of holding one
     * from when the test object was built.
     */
    private val db get() = PluginRoomDatabase.getDatabase(app)
    private val dao get() = db.getPrefDao()
    private val expired = "ANOR:nt:consignment_expired"

    /** The `servers` row as the Dart side writes it. */
    private fun storeServers(vararg servers: Pair<String, MockWebServer>) = dao.insert(PrefEntry("-1", "servers",
        Gson().toJson(servers.map { (id, s) -> mapOf("server_id" to id, "server_url" to s.url("/").toString(), "token" to "auth-$id") })))

    private fun deliver(action: String, extras: Map<String, String>) {
        // Resolves the service by the MESSAGING_EVENT action whatever action is passed, so
        // NEW_TOKEN intents reach the same declared service.
        val info = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)!!
        // The class name comes from the manifest, so the test never names the app's service class
        // itself.
        @Suppress("UNCHECKED_CAST") val cls = Class.forName(info.serviceInfo.name) as Class<Service>
        val bundle = Bundle().apply { extras.forEach { (k, v) -> putString(k, v) } }
        // Only String extras are set. Because create and startCommand run on the test thread, the
        // service's handler has returned by the time deliver does.
        Robolectric.buildService(cls, Intent(action).putExtras(bundle)).create().startCommand(0, 1)
    }

    /**
     * Defaults to the consignment_expired source and a title of t- plus the id; for example, id e1
     * gives t-e1, which the two-notification test matches on.
     */
    private fun push(server: String, id: String, source: String = expired, title: String = "t-$id") =
        deliver("com.google.firebase.MESSAGING_EVENT", mapOf("account_code" to server, "notification_id" to id, "source_code" to source, "title" to title))

    private fun messages(): List<Map<String, String>> =
        dao.find("-1", "push_messages")?.value?.takeIf { it.isNotEmpty() }?.let { Gson().fromJson(it, List::class.java) as List<Map<String, String>> } ?: emptyList()

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun translate(lang: String, value: String) = db.openHelper.writableDatabase.execSQL(
        "INSERT OR REPLACE INTO tb_translate_tables (code, lang_code, value) VALUES ('consignment_expired_title', ?, ?)", arrayOf(lang, value))

    private fun until(done: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!done()) { check(System.nanoTime() < end) { "timed out" }; Thread.sleep(10) }
    }

    @Test
    fun newTokenReachesEveryServerAndIsStoredFor2xx() {
        AppHarness.start()
        val a = MockWebServer().apply { enqueue(MockResponse().setBody("ok")) }
        val b = MockWebServer().apply { enqueue(MockResponse().setBody("ok")) }
        storeServers("tk1" to a, "tk2" to b)
        deliver("com.google.firebase.messaging.NEW_TOKEN", mapOf("token" to "new-token-1"))
        for ((id, s) in listOf("tk1" to a, "tk2" to b)) {
            val request = s.takeRequest(10, TimeUnit.SECONDS)!!
            assertEquals("POST /b/core/m:save_push_token", "${request.method} ${request.path}")
            assertEquals("auth-$id", request.getHeader("token"))
            assertEquals("new-token-1", request.body.readUtf8())
            // The token is stored under each server id, keyed by that server's auth token. Storing
            // happens after the request, so the test polls for it.
            until { dao.find(id, "push_token:auth-$id")?.value == "new-token-1" }
        }
    }

    @Test
    fun newTokenNotStoredOnNon2xx() {
        AppHarness.start()
        val s = MockWebServer().apply { enqueue(MockResponse().setResponseCode(500).setBody("refused")) }
        storeServers("tk3" to s)
        deliver("com.google.firebase.messaging.NEW_TOKEN", mapOf("token" to "new-token-3"))
        assertEquals("new-token-3", s.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8())
        // Waiting for the error log makes sure the 500 reply has been handled, so the missing
        // push_token below means it was not stored, not that it was not stored yet.
        until { ShadowLog.getLogsForTag("MY_TEST").any { it.msg == "Error body message(refused)" } }
        assertNull(dao.find("tk3", "push_token:auth-tk3"))
    }

    @Test
    fun consignmentExpiredIsStoredNotifiedAndItsTapOpensMainActivity() {
        AppHarness.start()
        storeServers("ms1" to MockWebServer())
        // The seeded empty value counts as no messages, so the push below becomes the only entry.
        dao.insert(PrefEntry("-1", "push_messages", ""))
        translate("en", "Consignment expired")
        push("ms1", "n1", title = "Batch 7 expired")

        // Only these keys are compared; person_id, viewed and created_on are stored as empty
        // strings.
        assertEquals(mapOf("account_code" to "ms1", "notification_id" to "n1", "source_code" to expired, "title" to "Batch 7 expired",
            "person_id" to "", "viewed" to "", "created_on" to ""), messages().single().filterKeys { it in setOf(
            "account_code", "notification_id", "source_code", "title", "person_id", "viewed", "created_on") })
        val n = notifications().single()
        assertEquals(app.getString(R.string.push_notification_channel_id), n.channelId)
        // The title comes from the en translation because Robolectric's default locale is English;
        // the text is the push's own title.
        assertEquals("Consignment expired", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Batch 7 expired", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Drops any activity starts queued earlier, so nextStartedActivity below is the one the
        // tap caused.
        shadowOf(app).clearNextStartedActivities()
        n.contentIntent.send()
        ShadowLooper.idleMainLooper()
        // The click is stored under server -1. Its account_id, notification_id and
        // notification_type come from the push's account_code, notification_id and source_code.
        assertEquals("""{"account_id":"ms1","notification_id":"n1","notification_type":"$expired"}""",
            dao.find("-1", "clicked_push_message")!!.value)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(listOf("ms1", expired, "n1"), listOf("server_id", "type", "type_id").map { opened.getStringExtra(it) })
        // Flags are compared exactly: NEW_TASK and CLEAR_TOP, nothing more.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.flags)
    }

    @Test
    fun tappingTheEarlierOfTwoNotificationsRecordsThatMessage() {
        AppHarness.start()
        storeServers("ms4" to MockWebServer())
        push("ms4", "e1")
        push("ms4", "e2")
        // Picks e1's notification by its text; the record shows that the later push did not
        // replace the earlier notification's intent.
        notifications().single { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() == "t-e1" }.contentIntent.send()
        ShadowLooper.idleMainLooper()
        assertEquals("""{"account_id":"ms4","notification_id":"e1","notification_type":"$expired"}""",
            dao.find("-1", "clicked_push_message")!!.value)
    }

    @Test
    fun unknownOrEmptyServerDroppedOtherSourceStoredSilentlyRepeatedIdReplaced() {
        AppHarness.start()
        storeServers("ms2" to MockWebServer())
        dao.insert(PrefEntry("-1", "push_messages", ""))
        // An empty and an unknown account_code are both dropped before storing, which leaves the
        // list empty.
        push("", "d1")
        push("unknown", "d2")
        assertEquals(emptyList<Any>(), messages())
        push("ms2", "o1", source = "ANOR:nt:other")
        push("ms2", "o2", source = "ANOR:nt:other")
        // Sources other than consignment_expired are stored but post no notification.
        assertEquals(0, notifications().size)
        // A repeated id replaces its old entry and moves to the end: [o1, o2] becomes [o2, o1],
        // and o1 carries the new title.
        push("ms2", "o1", source = "ANOR:nt:other", title = "again")
        assertEquals(listOf("o2" to "t-o2", "o1" to "again"), messages().map { it["notification_id"] to it["title"] })
    }

    @Test
    fun systemLanguageKeepsEnOrRuElseEnUsSavedOnceAndPicksTheTranslation() {
        AppHarness.start()
        storeServers("ms3" to MockWebServer())
        translate("en", "Expired")
        translate("ru", "Istek")
        val language = { dao.find("-1", "system_language")?.value }
        val titles = { notifications().map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() } }
        // Removes the saved system_language (kept in tb_ref_tables under server -1), so the next
        // push chooses it from the current locale.
        db.openHelper.writableDatabase.execSQL("DELETE FROM tb_ref_tables WHERE server_id = '-1' AND code = 'system_language'")
        RuntimeEnvironment.setQualifiers("ru-rRU")
        push("ms3", "l1")
        assertEquals("ru_RU", language())
        RuntimeEnvironment.setQualifiers("de-rDE")
        // With a German locale the saved ru_RU stays, so this title is the ru translation too.
        push("ms3", "l2")
        assertEquals(listOf("Istek", "Istek"), titles())
        assertEquals("ru_RU", language())
        db.openHelper.writableDatabase.execSQL("DELETE FROM tb_ref_tables WHERE server_id = '-1' AND code = 'system_language'")
        // The locale is still German, so a fresh choice falls back to en_US, which gives the en
        // title.
        push("ms3", "l3")
        assertEquals("en_US", language())
        // Sorted, because the order in which notifications are listed is not checked.
        assertEquals(listOf("Expired", "Istek", "Istek"), titles().sorted())
    }
}
