package flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface Flow<T> {
    /**
     * Suspending collect; the result is either the coroutine suspension marker or the finished
     * value.
     */
    public abstract Object collect(final flow.FlowCollector<? super T> flowCollector, final Continuation<? super Unit> $completion);

}
