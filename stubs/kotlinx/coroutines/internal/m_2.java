/*
 * Stand-in for a minified kotlinx.coroutines class that no served package holds: the main
 * dispatcher in use.
 */
package kotlinx.coroutines.internal;

import dispatchers.MainDispatcher;

public final class m_2 {
    public static final MainDispatcher a = new MainDispatcher(false);

    private m_2() {
    }
}
