/*
 * Stand-in for a minified kotlinx.coroutines class that no served package holds: the number of
 * available processors.
 */
package kotlinx.coroutines.internal;

public final class s {
    public static final int a = Runtime.getRuntime().availableProcessors();

    private s() {
    }
}
