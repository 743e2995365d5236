/*
 * Context key that passes a base key and a Function1 straight to AbstractCoroutineContextKey,
 * which uses the function to cast context elements.
 */
package coroutines.core;

import kotlin.coroutines.AbstractCoroutineContextKey;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

public final class CoroutineKeyWrapper extends AbstractCoroutineContextKey {
    public CoroutineKeyWrapper(CoroutineContext.Key key, Function1 function1) {
        super(key, function1);
    }
}
