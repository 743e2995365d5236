package coroutines.core;

/**
 * The delay source used when the main dispatcher offers none.
 */
public final class DefaultDelay {
    public static final DefaultDelay INSTANCE = new DefaultDelay();

    private DefaultDelay() {
    }
}
