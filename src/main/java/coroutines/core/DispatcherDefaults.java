/*
 * Exposes two shared scheduler dispatchers as static fields, a default and a fallback, both taken
 * from scheduling singletons.
 */
package coroutines.core;

public abstract class DispatcherDefaults {
    public static final kotlinx.coroutines.scheduling.d defaultDispatcher = kotlinx.coroutines.scheduling.d.d;
    public static final kotlinx.coroutines.scheduling.c_2 fallbackDispatcher;

    static {
        int configValue = SchedulerConfig.value;
        fallbackDispatcher = kotlinx.coroutines.scheduling.c_2.c;
    }
}
