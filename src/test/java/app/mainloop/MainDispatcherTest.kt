/*
 * Drives a coroutine on the main dispatcher by idling Robolectric's main looper by hand. It checks
 * that work runs on the main thread, that a delay resumes exactly when due, and that cancelling a
 * delayed coroutine leaves nothing scheduled.
 */
package app.mainloop

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.concurrent.TimeUnit.MILLISECONDS

/** `MainDispatcherLoader.dispatcher` (job 35). */
@RunWith(RobolectricTestRunner::class)
class MainDispatcherTest {
    @Test
    fun runsWorkAndResumesDelayOnTheMainLooper() {
        val main = dispatcher // MainDispatcherLoader.dispatcher from Java
        assertTrue(main is HandlerDispatcher)
        val log = mutableListOf<String>()
        val scope = CoroutineScope(main!!)
        scope.launch {
            assertSame(Looper.getMainLooper(), Looper.myLooper())
            log += "run"
            delay(1000)
            log += "resumed"
        }
        assertEquals(emptyList<String>(), log) // posted, not run in place
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("run"), log)
        // After 999 of the 1000 ms, resumed is still unlogged; the next millisecond reaches the
        // due time.
        ShadowLooper.idleMainLooper(999, MILLISECONDS)
        assertEquals(listOf("run"), log)
        ShadowLooper.idleMainLooper(1, MILLISECONDS)
        assertEquals(listOf("run", "resumed"), log)

        val waiting = scope.launch { delay(5000); log += "never" }
        ShadowLooper.idleMainLooper()
        waiting.cancel() // removes the delayed resume
        ShadowLooper.idleMainLooper()
        // ZERO means no task remains queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        // Only run and resumed were logged; the cancelled coroutine never appended.
        assertEquals(2, log.size)
    }
}
