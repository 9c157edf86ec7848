/*
 * Thin wrapper that checks for cancellation before each emission.
 */
package flowinternal

import flow.FlowCollector
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Wraps the collector of one collect call; emit fails once the collecting coroutine is cancelled.
 */
class SafeCollector<T>(
    private val collector: FlowCollector<in T>,
    collectContext: CoroutineContext
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // ensureActive throws CancellationException once the job is cancelled, so a cancelled
        // collector never receives the value.
        coroutineContext.ensureActive()
        collector.emit(value)
    }

    fun releaseIntercepted() {}
}
