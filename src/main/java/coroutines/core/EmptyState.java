/*
 * Completion state with no listener list: getList always returns null, and toString shows
 * Empty{Active} or Empty{New} from the flag.
 */
package coroutines.core;

public final class EmptyState implements CompletionState {
    public final boolean active;

    public EmptyState(boolean active) {
        this.active = active;
    }

    @Override
    public final boolean isActive() {
        return this.active;
    }

    @Override
    public final ListNode getList() {
        return null;
    }

    @Override
    public final String toString() {
        return "Empty{" + (this.active ? "Active" : "New") + '}';
    }
}
