/*
 * Completion state contract exposing active status and a listener list, which may be null.
 */
package coroutines.core;

public interface CompletionState {
    ListNode getList();

    boolean isActive();
}
