package coroutines.core;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

/**
 * Coroutine context element that every element of this kind shares one Key with.
 */
public abstract class ContextElement extends AbstractCoroutineContextElement {
    public static final CoroutineContext.Key Key = new CoroutineContext.Key() {
    };

    public ContextElement() {
        super(Key);
    }
}
