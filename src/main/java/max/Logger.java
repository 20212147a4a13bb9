/*
 * Builds one log line from any number of parts and hands it to android.util.Log, tagged with the
 * owner's simple class name. The named methods only choose the priority: verbose maps to VERBOSE,
 * debug and debugPii to DEBUG, info, notice and userAction to INFO, warn to WARN, and error and
 * severe to ERROR.
 */
package max;

import android.content.Intent;
import android.util.Log;

/**
 * Logs through android.util.Log under the simple name of the owning class. The parts of a message are
 * joined as they are given; a trailing Throwable is logged with its stack trace.
 */
public class Logger {
    public final String tag;

    public Logger(Class<?> owner) {
        tag = owner.getSimpleName();
    }

    /**
     * Each part is appended with StringBuilder.append, so a null part prints as "null". A
     * Throwable anywhere among the parts is printed inline, and the last one found also has its
     * stack trace added after a newline. Example: log(Log.INFO, "x=", 5) logs "x=5".
     */
    public void log(int level, Object... parts) {
        Throwable error = null;
        StringBuilder message = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof Throwable) {
                error = (Throwable) part;
            }
            message.append(part);
        }
        Log.println(level, tag, error == null ? message.toString()
                : message + "\n" + Log.getStackTraceString(error));
    }

    public void verbose(Object... parts) { log(Log.VERBOSE, parts); }

    public void debug(Object... parts) { log(Log.DEBUG, parts); }

    public void debugPii(Object... parts) { log(Log.DEBUG, parts); }

    public void info(Object... parts) { log(Log.INFO, parts); }

    public void notice(Object... parts) { log(Log.INFO, parts); }

    public void userAction(Object... parts) { log(Log.INFO, "User action: ", Texts.concat(parts)); }

    public void warn(Object... parts) { log(Log.WARN, parts); }

    public void error(Object... parts) { log(Log.ERROR, parts); }

    public void severe(Object... parts) { log(Log.ERROR, parts); }

    public void debugIntent(Intent intent) {
        debugDetails("Intent", intent);
    }

    public void debugDetails(String message, Intent intent) {
        // A null intent logs "Intent: null" and leaves out the extras, so getExtras is never
        // called on null.
        log(Log.DEBUG, message, ": ", intent, intent != null ? " extras " + intent.getExtras() : "");
    }
}
