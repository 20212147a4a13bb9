/*
 * Runs ContentResolver queries so that a provider's runtime failure is logged with its URI and
 * returned as a null cursor.
 */
package max;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/** Content queries that answer null instead of throwing. */
public class Queries {
    private static final Logger log = new Logger(Queries.class);

    public static Cursor query(ContentResolver resolver, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        try {
            // Callers must handle null, both from a failure and from a resolver that returns null
            // itself.
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        catch (RuntimeException e) {
            log.warn("Query failed: ", uri, " ", e);
            return null;
        }
    }

    public static Cursor queryAll(ContentResolver resolver, Uri uri, String sortOrder) {
        // Every column and every row, in the given sort order.
        return query(resolver, uri, null, null, null, sortOrder);
    }
}
