/*
 * Completion state that carries a listener list but always reports itself inactive, whatever the
 * list holds.
 */
package coroutines.core;

public final class InactiveState implements CompletionState {
    public final ListNode list;

    public InactiveState(ListNode list) {
        this.list = list;
    }

    @Override
    public final boolean isActive() {
        return false;
    }

    @Override
    public final ListNode getList() {
        return this.list;
    }
}
