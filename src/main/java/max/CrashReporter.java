/*
 * Provides one shared reporter, through a private constructor and getInstance, that logs each
 * reported throwable at severe level.
 */
package max;

/**
 * Reports crashes (here: to the log).
 */
public final class CrashReporter {
    private static final CrashReporter INSTANCE = new CrashReporter();
    private static final Logger LOG = new Logger(CrashReporter.class);

    private CrashReporter() {}

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    public void report(Throwable t) {
        LOG.severe("Crash reported: ", t);
    }
}
