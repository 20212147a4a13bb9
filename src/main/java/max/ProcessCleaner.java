/*
 * Closes any AutoCloseable and discards whatever exception close throws, so cleanup code never has
 * to handle one.
 */
package max;

/** Closing that cannot fail. */
public class ProcessCleaner {
    public static void closeQuietly(AutoCloseable closeable) {
        try {
            // Null does nothing.
            if (closeable != null) {
                closeable.close();
            }
        }
        catch (Exception e) {
            // Nothing to do: the resource is gone either way.
        }
    }
}
