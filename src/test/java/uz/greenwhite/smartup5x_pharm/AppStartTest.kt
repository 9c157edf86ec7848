/*
 * Starts the app through AppHarness and checks its start-up effects. These are the three plugin
 * channels on the engine, a Firebase messaging instance, a high-importance push notification
 * channel, and the two GPS workers enqueued as unique work.
 */
package uz.greenwhite.smartup5x_pharm

import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uz.greenwhite.gps_tracking_plugin.services.MyWorker
import uz.greenwhite.gps_tracking_plugin.services.SendGpsWorker

/** The start example: the app starts as Android starts it and prints the channels its plugins attached. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsAndAttachesThePlugins() {
        val app = RuntimeEnvironment.getApplication()
        // Sorted, so the order in which plugins register does not matter.
        val channels = AppHarness.dart(AppHarness.start()).getChannels().sorted()
        channels.forEach { println("channel attached: $it") }
        assertEquals(listOf("gps_tracking_plugin", "protonmobile_scanner", "uz.greenwhite.auto_sync_channel"), channels)

        // SmartupApp.onCreate ran its own steps: SDK init, push channel.
        assertNotNull(FirebaseMessaging.getInstance())
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
            manager.getNotificationChannel(app.getString(R.string.push_notification_channel_id)).importance)

        // With WorkManager up, the app's own initializer enqueues both GPS workers once, as unique periodic work.
        (app as SmartupApp).initializeServices(app)
        // A second run of the initializer must still leave one entry per unique name.
        app.initializeServices(app)
        val workManager = WorkManager.getInstance(app)
        for (name in listOf(MyWorker::class.java.name, SendGpsWorker::class.java.name)) {
            val infos = workManager.getWorkInfosForUniqueWork(name).get()
            // One entry per worker name shows the second run did not add another.
            assertEquals(1, infos.size)
            assertEquals(WorkInfo.State.ENQUEUED, infos[0].state)
        }
    }
}
