/*
 * Reads one stored message's send_as column to tell whether it went out as IM.
 */
package max;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.cysadex.im.IMProvider;

/** What the store remembers about sent messages. */
public class MessageHistory {
    public static boolean wasSentAsIm(Context context, long itemId) {
        try (Cursor cursor = Queries.query(context.getContentResolver(),
                ContentUris.withAppendedId(IMProvider.MESSAGES_URI, itemId), new String[] {"send_as"},
                null, null, null)) {
            // Gives false for a null cursor or an empty result, and true only when send_as equals
            // ImProcessor.SEND_AS_IM. Try-with-resources closes the cursor and skips closing when
            // it is null.
            return (cursor != null) && cursor.moveToFirst() && (cursor.getInt(0) == ImProcessor.SEND_AS_IM);
        }
    }
}
