/*
 * Receives flow values, and emit takes each value plus a continuation.
 */
package flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface FlowCollector<T> {
    Object emit(T value, Continuation<? super Unit> $completion);

}
