/*
 * Stand-in for a minified kotlinx.coroutines class that no served package holds: the coroutine
 * base that coroutines.core.DecisionContinuation extends.
 */
package kotlinx.coroutines.internal;

import coroutines.core.CompletedWithException;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public abstract class r implements Continuation {
    /** The continuation this one hands its result on to. */
    public final Continuation e;
    private final CoroutineContext context;
    private volatile Object state;

    public r(Continuation delegate, CoroutineContext context) {
        this.e = delegate;
        this.context = context;
    }

    @Override
    public CoroutineContext getContext() {
        return context;
    }

    /** Stores the result as the state (a failure as a CompletedWithException), then calls j. */
    @Override
    public void resumeWith(Object result) {
        Object newState = result;
        try {
            ResultKt.throwOnFailure(result);
        } catch (Throwable cause) {
            newState = new CompletedWithException(cause);
        }
        state = newState;
        j(newState);
    }

    /** The stored state. */
    public final Object w() {
        return state;
    }

    /** Hook run after a resume. */
    public void i(Object state) {
    }

    /** Hook run after completion. */
    public void j(Object state) {
    }
}
