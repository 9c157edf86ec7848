/*
 * Both overrides act only through the given Handler, so everything they run happens on its looper
 * thread.
 */
package app.mainloop

import android.os.Handler
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlin.coroutines.CoroutineContext

/**
 * Main dispatcher on [handler]: blocks are posted to it, delays are delayed posts removed again on
 * cancellation.
 */
class HandlerDispatcher(private val handler: Handler) : MainDispatcherBase() {
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        // The runnable already runs on the handler's thread, so the coroutine resumes right there
        // without being dispatched again.
        val block = Runnable { with(continuation) { resumeUndispatched(Unit) } }
        // Handler adds the delay to the current uptime, so the cap keeps that sum from overflowing
        // a long.
        handler.postDelayed(block, timeMillis.coerceAtMost(Long.MAX_VALUE / 2))
        continuation.invokeOnCancellation { handler.removeCallbacks(block) }
    }
}
