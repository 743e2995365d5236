package coroutines.core;

/**
 * Implemented by a main dispatcher that is its own delay source.
 */
public interface DelaySupport {
}
