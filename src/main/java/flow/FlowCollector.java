package flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface FlowCollector<T> {
    /**
     * Suspending emit; a suspended call resumes the emitter through $completion.
     */
    public abstract Object emit(T value, final Continuation<? super Unit> $completion);

}
