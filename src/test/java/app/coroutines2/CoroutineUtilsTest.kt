/*
 * Exercises coroutine helpers against kotlinx internals, which the file-level suppression makes
 * reachable. startUndispatched runs a suspend lambda at once under the completion's context.
 * runUndispatched returns a value or the suspension marker, or rethrows. recoverStackTrace turns a
 * stored state into a Result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines2

import app.coroutines.recoverStackTrace
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.internal.ScopeCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** `startUndispatched`, `runUndispatched` (jobs 37, 38) and `app.coroutines.recoverStackTrace` (job 39). */
@RunWith(RobolectricTestRunner::class)
class CoroutineUtilsTest {
    private val boom = IllegalStateException("boom")
    private var suspended: Continuation<Int>? = null
    /**
     * Always suspends: the continuation is parked in suspended until the test resumes it.
     */
    private val suspends: suspend (Int) -> Int = { suspendCoroutine { c -> suspended = c } }
    private val fails: suspend (Int) -> Int = { throw boom }

    @Test
    fun startUndispatchedRunsNowInTheCompletionsContext() {
        val local = ThreadLocal<String>()
        val results = mutableListOf<Result<Any?>>()
        val completion = Continuation<Any?>(local.asContextElement("ctx")) { results += it }
        val seen: suspend (Int) -> Any? = { local.get() to it }
        seen.startUndispatched(7, completion)
        assertEquals(listOf(Result.success("ctx" to 7)), results)
        // The thread-local value from the completion's context is gone again after the run.
        assertNull(local.get())
        fails.startUndispatched(1, completion)
        // The exception reaches the completion as a failure instead of escaping the call.
        assertSame(boom, results[1].exceptionOrNull())
        suspends.startUndispatched(1, completion)
        // Still two results: the suspended lambda hasn't completed, so the completion hasn't been
        // called.
        assertEquals(2, results.size)
        suspended!!.resume(5)
        assertEquals(Result.success(5), results[2])
    }

    @Test
    fun runUndispatchedReturnsSuspendsOrRethrows() {
        fun scope() = ScopeCoroutine(EmptyCoroutineContext, Continuation<Int>(EmptyCoroutineContext) {})
        assertEquals(8, runUndispatched(scope(), 4) { it * 2 })
        // A block that suspends makes runUndispatched return the COROUTINE_SUSPENDED marker.
        assertSame(COROUTINE_SUSPENDED, runUndispatched(scope(), 4, suspends))
        assertSame(boom, runCatching { runUndispatched(scope(), 4, fails) }.exceptionOrNull())
    }

    @Test
    fun recoverStackTraceTurnsAStateIntoAResult() {
        val cont = Continuation<Any?>(EmptyCoroutineContext) {}
        // Null and 3 are plain states and become successes; CompletedExceptionally becomes a
        // failure carrying the same exception.
        assertEquals(Result.success(null), null.recoverStackTrace(cont))
        assertEquals(Result.success(3), 3.recoverStackTrace(cont))
        assertSame(boom, CompletedExceptionally(boom).recoverStackTrace(cont).exceptionOrNull())
    }
}
