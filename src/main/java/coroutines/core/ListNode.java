package coroutines.core;

/**
 * The list of listeners that a CompletionState may carry.
 */
public final class ListNode {
}
