package coroutines.core;

public abstract class SchedulerConfig {
    /**
     * The number of available processors.
     */
    public static final int value = Runtime.getRuntime().availableProcessors();
}
