/*
 * Stand-in for a minified kotlinx.coroutines class that no served package holds: the default
 * dispatcher.
 */
package kotlinx.coroutines.scheduling;

public final class d {
    public static final d d = new d();

    private d() {
    }
}
