/*
 * Keeps the mailboxes in a SQLite table in mailboxes.db, each row with a current flag and a
 * logged-in flag. Lookups read only _id and number into a ContentValues. logIn moves the current
 * mark to one row. logOut clears one row's logged-in flag and drops App.activeAccount when it was
 * that mailbox.
 */
package max;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cysadex.global.App;

/**
 * The mailboxes table: one row per signed-in mailbox (_id, number), with the current one and
 * whether it is logged in. A sign-in adds the row; launching a mailbox makes it current.
 */
public class MailboxDatabase extends SQLiteOpenHelper {
    public static final Logger LOG = new Logger(MailboxDatabase.class);

    public MailboxDatabase(Context context) {
        super(context, "mailboxes.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE mailboxes (_id INTEGER PRIMARY KEY, number TEXT NOT NULL,"
                + " current INTEGER NOT NULL DEFAULT 0, logged_in INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The mailbox marked current, else the newest one signed in; null when there is none.
     */
    public ContentValues getCurrentMailbox() {
        return query(null, null);
    }

    public ContentValues getMailboxData(long mailboxId) {
        return query("_id = ?", new String[] {String.valueOf(mailboxId)});
    }

    /**
     * Returns at most one row (limit 1): the current row comes first, and otherwise the highest
     * _id. A null selection matches every row, and no match returns null. Example: with rows 3 and
     * 7 and row 3 current, the result is 3; with neither current, it is 7.
     */
    public ContentValues query(String selection, String[] args) {
        try (Cursor c = getReadableDatabase().query("mailboxes", new String[] {"_id", "number"},
                selection, args, null, null, "current DESC, _id DESC", "1")) {
            if (!c.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            values.put("_id", c.getLong(0));
            values.put("number", c.getString(1));
            return values;
        }
    }

    /**
     * Makes the mailbox the current one and logged in.
     */
    public void logIn(long mailboxId) {
        SQLiteDatabase db = getWritableDatabase();
        // In SQLite the comparisons give 1 or 0, so this one statement sets current to 1 on the
        // given row and 0 on every other row. It also sets logged_in on the given row, while other
        // rows keep theirs. An id with no row leaves every row non-current.
        db.execSQL("UPDATE mailboxes SET current = (_id = ?), logged_in = (_id = ?) OR logged_in",
                new Object[] {mailboxId, mailboxId});
    }

    /**
     * Logs the mailbox out; when it is the active one, the app is logged out.
     */
    public void logOut(long mailboxId) {
        LOG.info("Log out mailbox ", mailboxId);
        ContentValues values = new ContentValues();
        values.put("logged_in", 0);
        getWritableDatabase().update("mailboxes", values, "_id = ?", new String[] {String.valueOf(mailboxId)});
        // Only the in-memory active account is cleared, and only when it is this mailbox; the
        // row's current flag stays as it is.
        if (App.activeAccount != null && App.activeAccount.mailboxId == mailboxId) {
            App.activeAccount = null;
        }
    }
}
