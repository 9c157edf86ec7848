package flow

import flowinternal.SafeCollector
import kotlin.coroutines.coroutineContext

abstract class AbstractFlow<T> : Flow<T> {
    abstract suspend fun collectSafely(collector: FlowCollector<in T>)

    override suspend fun collect(collector: FlowCollector<in T>) {
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            collectSafely(safeCollector)
        } finally {
            // Release runs in finally, so it happens even when collectSafely throws or the
            // collection is cancelled.
            safeCollector.releaseIntercepted()
        }
    }
}
