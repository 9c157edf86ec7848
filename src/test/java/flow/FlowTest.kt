/*
 * Builds flows through FlowKt.flow and collects them in runBlocking. It checks that the block runs
 * only on collect, that emits arrive in order across a yield, and that cancelling the collecting
 * coroutine stops the block.
 */
package flow

import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.Continuation
import kotlin.coroutines.coroutineContext

/** `FlowKt.flow(block)` and `collect` (job 34). */
@RunWith(RobolectricTestRunner::class)
class FlowTest {
    /**
     * The unchecked cast gives the suspend lambda the Function2 shape that FlowKt.flow takes, with
     * the Continuation as its second parameter.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> flowOf(block: suspend (FlowCollector<in T>) -> Unit): Flow<T> =
        FlowKt.flow(block as Function2<FlowCollector<in T>, Continuation<Unit>, Any?>)

    private fun <T> collector(onEach: suspend (T) -> Unit) = object : FlowCollector<T> {
        override suspend fun emit(value: T) = onEach(value)
    }

    @Test
    fun nothingRunsBeforeCollectThenEmitsArriveInOrder() = runBlocking {
        val log = mutableListOf<Any>()
        val flow = flowOf<Int> { log += "block"; it.emit(1); yield(); it.emit(2); it.emit(3) }
        assertEquals(emptyList<Any>(), log)
        flow.collect(collector { log += it })
        assertEquals(listOf("block", 1, 2, 3), log)
    }

    @Test
    fun aCancelledCollectorStopsTheFlow() = runBlocking {
        val log = mutableListOf<Any>()
        val job = launch {
            flowOf<Int> { it.emit(1); it.emit(2); log += "after" }
                .collect(collector { log += it; coroutineContext.cancel() })
        }
        job.join()
        assertEquals(listOf<Any>(1), log)
        assertTrue(job.isCancelled)
    }
}
