/*
 * Continuation that settles a race between the caller awaiting a result and the callee resuming,
 * through an atomic _decision flag moved once from 0 to 1 or 2. If awaitResult wins, it returns
 * COROUTINE_SUSPENDED and a later resume dispatches the result through the intercepted delegate.
 * If j wins, awaitResult later reads the stored state and returns or throws it.
 */
package coroutines.core;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class DecisionContinuation extends kotlinx.coroutines.internal.r {
    public static final AtomicIntegerFieldUpdater decisionUpdater = AtomicIntegerFieldUpdater.newUpdater(DecisionContinuation.class, "_decision");
    // 0 = undecided, 1 = suspended, 2 = resumed
    private volatile int _decision;

    public DecisionContinuation(Continuation delegate, CoroutineContext context) {
        super(delegate, context);
        this._decision = 0;
    }

    /**
     * The loop repeats only when another thread changes _decision between the read and the CAS. A
     * second call after suspending finds 1 and throws.
     */
    public final Object awaitResult() {
        try {
            int i;
            do {
                i = this._decision;
                if (i != 0) {
                    if (i != 2) {
                        throw new IllegalStateException("Already suspended");
                    }
                    Object obj = w();

                    // A StateHolder with a non-null state is unwrapped to that state. With a null
                    // state, the holder itself is returned.
                    if (obj instanceof StateHolder) {
                        CompletionState state = ((StateHolder) obj).state;
                        if (state != null) {
                            obj = state;
                        }
                    }
                    if (obj instanceof CompletedWithException) {
                        throw ((CompletedWithException) obj).cause;
                    }
                    return obj;
                }
            } while (!decisionUpdater.compareAndSet(this, 0, 1));
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        } catch (Throwable thrown) {
            // Rethrows any throwable, checked ones included, without wrapping.
            throw rethrow(thrown);
        }
    }

    @Override
    public final void i(Object obj) {
        j(obj);
    }

    @Override
    public final void j(Object obj) {
        int i;
        do {
            i = this._decision;
            if (i != 0) {
                // State 2 means an earlier resume already stored a result, so a second resume
                // throws.
                if (i != 1) {
                    throw new IllegalStateException("Already resumed");
                }
                // The caller has already suspended, so the result must be dispatched to the
                // intercepted delegate instead of returned.
                Continuation continuation = IntrinsicsKt.intercepted(this.e);
                kotlinx.coroutines.internal.b.d(CoroutineUtils.toState(obj), continuation);
                return;
            }
        } while (!decisionUpdater.compareAndSet(this, 0, 2));
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
