/*
 * Converts between a coroutine's raw completion state and a Result. A CompletedExceptionally state
 * becomes a failure and anything else a success, and failures turn back into
 * CompletedExceptionally. With stack-trace recovery on and a CoroutineStackFrame continuation, the
 * exception goes through recoverStackTrace first.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.CompletedWithCancellation
import kotlinx.coroutines.RECOVER_STACK_TRACES as STACK_TRACE_RECOVERY
import kotlinx.coroutines.internal.recoverStackTrace

@Suppress("UNCHECKED_CAST")
public fun <T> Any?.recoverStackTrace(continuation: Continuation<T>): Result<T> {
    // Any state other than CompletedExceptionally, including null, is cast unchecked to T.
    if (this !is CompletedExceptionally) return Result.success(this as T) // Ok as is

    return Result.failure(if (
        STACK_TRACE_RECOVERY
        && continuation is CoroutineStackFrame
    ) recoverStackTrace(cause, continuation) else cause)
}

internal fun <T> Result<T>.toState(continuation: CancellableContinuation<*>): Any? {
    val exception = exceptionOrNull()
    return if (exception != null) CompletedExceptionally(if (
        STACK_TRACE_RECOVERY
        && continuation is CoroutineStackFrame
    ) recoverStackTrace(exception, continuation) else exception)
    else getOrNull()
}

/**
 * A success with a handler is wrapped in CompletedWithCancellation so the handler stays with the
 * value; a failure drops the handler.
 */
internal fun <T> Result<T>.toStateWithCancellation(onCancellation: ((cause: Throwable) -> Unit)? = null): Any? {
    val exception = exceptionOrNull()
    return if (exception == null) {
        if (onCancellation != null)
            CompletedWithCancellation(result = getOrNull(), onCancellation = onCancellation)
        else
            getOrNull()
    } else CompletedExceptionally(exception)
}
