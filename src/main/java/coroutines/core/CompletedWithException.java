package coroutines.core;

/**
 * A stored failure: the state of a coroutine that completed with an exception.
 */
public final class CompletedWithException {
    public final Throwable cause;

    public CompletedWithException(Throwable cause) {
        this.cause = cause;
    }
}
