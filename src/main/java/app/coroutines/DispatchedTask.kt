/*
 * Runs a dispatched resumption as a scheduler Task. run takes the state from the subclass,
 * installs the coroutine's thread context, resumes the wrapped continuation, then restores the
 * context and calls afterTask. Subclasses supply delegate and takeState and may change how a state
 * maps to a value or an exception. onCancellation is called when a cancellable resume finds its
 * Job inactive. Throwables from the resume or from afterTask go to handleFatalException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "OPT_IN_USAGE_ERROR")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.ASSERTIONS_ENABLED
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.CoroutinesInternalError
import kotlinx.coroutines.Job
import kotlinx.coroutines.RECOVER_STACK_TRACES as STACK_TRACE_RECOVERY
import kotlinx.coroutines.handleCoroutineException
import kotlinx.coroutines.isCancellableMode
import kotlinx.coroutines.updateUndispatchedCompletion
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.scheduling.Task

internal abstract class DispatchedTask<in T>(
    @JvmField var resumeMode: Int
) : Task() {
    internal abstract val delegate: Continuation<T>

    /**
     * Called once per run; the result goes to getExceptionalResult and, on success, to
     * getSuccessfulResult.
     */
    internal abstract fun takeState(): Any?

    @Suppress("UNCHECKED_CAST")
    internal open fun <T> getSuccessfulResult(state: Any?): T =
        state as T

    internal open fun getExceptionalResult(state: Any?): Throwable? =
        (state as? CompletedExceptionally)?.cause

    open fun onCancellation(state: Any?, cause: Throwable?) {}

    final override fun run() {
        if (ASSERTIONS_ENABLED && resumeMode == -1) throw AssertionError() // should have been set before dispatching
        // Read before the try so that afterTask still runs in the finally when resuming fails.
        val taskContext = (this as Task).taskContext
        var fatalException: Throwable? = null
        try {
            // If delegate is not a DispatchedContinuation, the ClassCastException is caught below
            // and reported as fatal.
            val delegate = delegate as DispatchedContinuation<T>
            val continuation = delegate.continuation
            val context = continuation.context
            val oldValue = updateThreadContext(context, delegate.countOrElement)
            // When thread elements were installed, the returned completion may take over restoring
            // them; otherwise this is null.
            val undispatched = if (oldValue !== NO_THREAD_ELEMENTS) continuation.updateUndispatchedCompletion(context, oldValue) else null
            try {
                val state = takeState()
                val exception = getExceptionalResult(state)
                // Only a successful state in a cancellable mode looks up the Job, so a stored
                // exception is delivered even when the job is cancelled.
                val job = if (exception == null && resumeMode.isCancellableMode) continuation.context[Job] else null
                // An inactive job overrides the stored value: onCancellation sees the state, and
                // the continuation gets the cancellation exception instead.
                if (job != null && !job.isActive) {
                    val cause = job.getCancellationException()
                    onCancellation(state, cause)
                    continuation.resumeWithException(if (
                        STACK_TRACE_RECOVERY
                        && continuation is CoroutineStackFrame
                    ) recoverStackTrace(cause, continuation) else cause)
                } else {
                    if (exception != null) {
                        continuation.resumeWithException(exception)
                    } else {
                        continuation.resume(getSuccessfulResult<T>(state))
                    }
                }
            } finally {
                // Restore the thread context unless an undispatched coroutine still holds it
                if (undispatched == null || undispatched.clearThreadContext()) {
                    restoreThreadContext(context, oldValue)
                }
            }
        } catch (e: Throwable) {
            // Kept so that it is reported only after afterTask has run.
            fatalException = e
        } finally {
            val result = runCatching { taskContext.afterTask() }
            handleFatalException(fatalException, result.exceptionOrNull())
        }
    }

    fun handleFatalException(exception: Throwable?, finallyException: Throwable?) {
        // Example: the resume threw A and afterTask threw B, so B is added to A as suppressed and
        // A is the cause; if only B occurred, B is the cause.
        if (exception == null && finallyException == null) return
        val cause = exception ?: finallyException
        if (exception != null && finallyException != null) {
            exception.addSuppressed(finallyException)
        }
        val reason = CoroutinesInternalError(
            "Fatal exception in coroutines machinery for $this. " +
                "Please read KDoc to 'handleFatalException' method and report this incident to maintainers", cause!!)
        handleCoroutineException(delegate.context, reason)
    }

}
