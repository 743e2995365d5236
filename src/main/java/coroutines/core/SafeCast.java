package coroutines.core;

import kotlin.jvm.functions.Function1;

/**
 * Cast function for CloseableDispatcher's key: the element itself when it is a
 * CloseableDispatcher, else null.
 */
public final class SafeCast implements Function1 {
    public static final SafeCast INSTANCE = new SafeCast();

    private SafeCast() {
    }

    @Override
    public final Object invoke(Object element) {
        return element instanceof CloseableDispatcher ? element : null;
    }
}
