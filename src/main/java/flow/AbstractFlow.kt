package flow

import flowinternal.SafeCollector
import kotlin.coroutines.coroutineContext

abstract class AbstractFlow<T> : Flow<T> {
    abstract suspend fun collectFlow(collector: FlowCollector<T>)

    override suspend fun collect(collector: FlowCollector<T>) {
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            collectFlow(safeCollector)
        } finally {
            // Release runs in finally, so it happens even when collectFlow throws or the
            // collection is cancelled.
            safeCollector.releaseIntercepted()
        }
    }
}
