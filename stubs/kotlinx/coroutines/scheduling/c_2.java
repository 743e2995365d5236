/*
 * Stand-in for a minified kotlinx.coroutines class that no served package holds: the fallback
 * dispatcher.
 */
package kotlinx.coroutines.scheduling;

public final class c_2 {
    public static final c_2 c = new c_2();

    private c_2() {
    }
}
