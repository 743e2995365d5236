/*
 * Abstract node that reports whether it is active and can be cancelled.
 */
package coroutines.core;

public abstract class CoroutineNode {
    public abstract boolean isActive();

    public abstract void cancelNode();

}
