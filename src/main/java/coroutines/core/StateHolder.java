/*
 * Immutable box around a CompletionState, which DecisionContinuation unwraps when the state is
 * non-null.
 */
package coroutines.core;

public final class StateHolder {
    public final CompletionState state;

    public StateHolder(CompletionState completionState) {
        this.state = completionState;
    }
}
