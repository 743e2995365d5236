/*
 * Single-method contract for releasing a resource or registration.
 */
package coroutines.core;

public interface Disposable {
    void dispose();
}
