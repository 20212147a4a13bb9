/*
 * Passes log lines straight to android.util.Log through one shared instance, reached with
 * getInstance because the constructor is private.
 */
package max;

import android.util.Log;

/**
 * Writes the native stack's log lines to the Android log.
 */
public final class LogWriter {
    private static final LogWriter INSTANCE = new LogWriter();

    private LogWriter() {}

    public static LogWriter getInstance() {
        return INSTANCE;
    }

    public void write(int level, String tag, String message) {
        Log.println(level, tag, message);
    }
}
