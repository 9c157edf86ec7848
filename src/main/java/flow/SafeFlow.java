/*
 * Runs the stored block against the collector each time collectSafely is called, in Kotlin
 * continuation-passing form.
 */
package flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

final class SafeFlow<T> extends AbstractFlow<T> {
    private final Function2<FlowCollector<? super T>, Continuation<? super Unit>, Object> block;

    @Override
    public Object collectSafely(FlowCollector<? super T> collector, Continuation<? super Unit> $completion) {
        Object result = this.block.invoke(collector, $completion);
        // Hand the suspension marker back unchanged, otherwise the block has completed
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    public SafeFlow(Function2<? super FlowCollector<? super T>, ? super Continuation<? super Unit>, ? extends Object> block) {
        // The raw double cast drops the wildcards so that invoke accepts the collector and
        // continuation. It changes only static types, not the object.
        this.block = (Function2<FlowCollector<? super T>, Continuation<? super Unit>, Object>) (Function2) block;
    }
}
