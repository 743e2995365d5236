package dispatchers;

/**
 * The main-thread dispatcher.
 */
public class MainDispatcher {
    /**
     * The immediate variant of this dispatcher; the immediate one is its own variant.
     */
    public final MainDispatcher variant;

    public MainDispatcher(boolean immediate) {
        this.variant = immediate ? this : new MainDispatcher(true);
    }
}
