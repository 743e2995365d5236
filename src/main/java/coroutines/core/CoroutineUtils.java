package coroutines.core;

import kotlin.ResultKt;

public abstract class CoroutineUtils {
    /**
     * Turns a stored state into the result handed on to a continuation: a CompletedWithException
     * becomes a failed Result, and a StateHolder gives its state unless that is null.
     */
    public static Object toState(Object state) {
        if (state instanceof CompletedWithException) {
            return ResultKt.createFailure(((CompletedWithException) state).cause);
        }
        if (state instanceof StateHolder && ((StateHolder) state).state != null) {
            return ((StateHolder) state).state;
        }
        return state;
    }

    public static String hexAddress(Object obj) {
        return Integer.toHexString(System.identityHashCode(obj));
    }
}
