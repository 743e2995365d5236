/*
 * Abstract closeable context element; loading the class builds a key wrapper over
 * ContextElement.Key.
 */
package coroutines.core;

import java.io.Closeable;

public abstract class CloseableDispatcher extends ContextElement implements Closeable {
    static {
        new CoroutineKeyWrapper(ContextElement.Key, SafeCast.INSTANCE);
    }

}
