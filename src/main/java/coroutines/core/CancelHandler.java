package coroutines.core;

import kotlin.jvm.functions.Function1;

/**
 * Handler invoked with the cause when a coroutine is cancelled.
 */
public abstract class CancelHandler implements Function1 {
    public abstract void onCancel(Throwable th);
}
