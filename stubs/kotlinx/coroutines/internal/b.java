/*
 * Stand-in for a minified kotlinx.coroutines class that no served package holds: resumes a
 * continuation with a result.
 */
package kotlinx.coroutines.internal;

import kotlin.coroutines.Continuation;

public final class b {
    private b() {
    }

    public static void d(Object result, Continuation continuation) {
        continuation.resumeWith(result);
    }
}
