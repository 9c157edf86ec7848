// Relies on internal declarations of kotlinx.coroutines and the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines2

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Starts this block in the current thread without dispatching and resumes [completion]
 * with its result, unless the block suspended.
 */
@Suppress("UNCHECKED_CAST")
fun <R, T> (suspend (R) -> T).startUndispatched(receiver: R, completion: Continuation<T>) {
    // When debug probes are installed they may wrap the completion, so every later resume goes
    // through this continuation rather than through completion itself.
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The thread-context elements of the completion's context are installed for the
        // synchronous part of the block, and the finally restores them even when the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // A block that suspended resumes the continuation itself later, so resuming here as well would
    // complete it twice.
    if (value === COROUTINE_SUSPENDED) return
    actualCompletion.resumeWith(Result.success(value as T))
}

/**
 * Runs [block] undispatched with [completion] as its continuation and returns its result,
 * or [COROUTINE_SUSPENDED] when the coroutine has not completed yet.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T, R> runUndispatched(completion: ScopeCoroutine<T>, receiver: R, block: suspend (R) -> T): Any? {
    // Unlike startUndispatched, this switches no thread context, and a thrown exception becomes a
    // CompletedExceptionally state so that it completes the scope the same way a normal result
    // does.
    val state = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, completion)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (state === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED

    val result = completion.makeCompletingOnce(state)
    return when {
        // The block has finished but child coroutines are still active, so the scope completes
        // later and the caller sees suspension.
        result === COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
        result is CompletedExceptionally -> {
            val exception = result.cause
            // With stack-trace recovery on and a caller continuation that is a stack frame, the
            // exception is rethrown with the caller's frames added.
            throw if (RECOVER_STACK_TRACES) {
                val continuation = completion.uCont
                if (continuation is CoroutineStackFrame) {
                    recoverStackTrace(exception, continuation)
                } else {
                    exception
                }
            } else {
                exception
            }
        }
        else -> result.unboxState()
    }
}
