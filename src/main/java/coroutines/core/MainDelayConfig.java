/*
 * Static setup that fixes immediateConfigured at 0 and picks a delay source from the
 * kotlinx.coroutines.main.delay system property.
 */
package coroutines.core;

public abstract class MainDelayConfig {
    public static final int immediateConfigured;

    static {
        immediateConfigured = 0;
        int systemValue = kotlinx.coroutines.internal.s.a;
        String property = null;
        try {
            // A SecurityException leaves the property null, which selects DefaultDelay.
            property = System.getProperty("kotlinx.coroutines.main.delay");
        } catch (SecurityException e) {
        }
        // The chosen delay source is looked up but not kept.
        if (property != null ? !Boolean.parseBoolean(property) : true) {
            DefaultDelay delay = DefaultDelay.INSTANCE;
        } else {
            kotlinx.coroutines.scheduling.d defaultDispatcher = DispatcherDefaults.defaultDispatcher;
            dispatchers.MainDispatcher mainDispatcher = kotlinx.coroutines.internal.m_2.a;
            dispatchers.MainDispatcher variant = mainDispatcher.variant;
            if (!(mainDispatcher instanceof DelaySupport)) {
                DefaultDelay delay = DefaultDelay.INSTANCE;
            }
        }
    }
}
