/*
 * Cancel handler that wraps a Function1 and calls it with the cancellation cause.
 */
package coroutines.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class InvokeOnCancelHandler extends CancelHandler {
    public final Function1 handler;

    public InvokeOnCancelHandler(Function1 function1) {
        this.handler = function1;
    }

    @Override
    public final Object invoke(Object obj) {
        // A non-Throwable argument fails this cast with ClassCastException, while null passes
        // through to the handler.
        onCancel((Throwable) obj);
        return Unit.INSTANCE;
    }

    @Override
    public final void onCancel(Throwable th) {
        this.handler.invoke(th);
    }

    @Override
    public final String toString() {
        // Output names the wrapped function's class and this handler's hex address.
        return "InvokeOnCancel[" + this.handler.getClass().getSimpleName() + "@" + CoroutineUtils.hexAddress(this) + "]";
    }
}
