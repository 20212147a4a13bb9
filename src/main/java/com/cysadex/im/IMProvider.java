/*
 * Stores messages and file transfers in a SQLite database behind a content provider. Each uri is
 * matched to a table plus a built-in condition and its arguments. where() and args() merge these
 * with the caller's selection before every query, update and delete. Static helpers copy a picked
 * file into app storage and record, find or remove its transfer row.
 */
package com.cysadex.im;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import max.Logger;
import max.MessageUris;
import max.Queries;

/**
 * The message store: messages (grouped by conversation id) and the file transfers attached to them.
 * Uris: messages[/id], conversations/cid[/id], file_transfers[/id], file_transfers/item/itemId.
 */
public class IMProvider extends ContentProvider {
    private static final Logger log = new Logger(IMProvider.class);
    public static final String AUTHORITY = "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.im";
    public static final Uri MESSAGES_URI = Uri.parse("content://" + AUTHORITY + "/messages");
    public static final Uri CONVERSATIONS_URI = Uri.parse("content://" + AUTHORITY + "/conversations");
    public static final Uri FILE_TRANSFER_URI = Uri.parse("content://" + AUTHORITY + "/file_transfers");
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The match code of each path is its index in this array. target() switches on these
        // indices, so reordering the array breaks the mapping.
        String[] paths = {"messages", "messages/#", "conversations/*", "conversations/*/#",
                          "file_transfers", "file_transfers/#", "file_transfers/item/#"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI(AUTHORITY, paths[i], i);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Only the helper is created here. The database file is opened, and its tables are made,
        // on the first read or write call.
        helper = new SQLiteOpenHelper(getContext(), "im.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id TEXT, "
                           + "remote_jid TEXT, type INTEGER, dir INTEGER, date INTEGER, acked INTEGER DEFAULT 0, "
                           + "text TEXT, delivery_state INTEGER DEFAULT 0, delivery_report INTEGER DEFAULT 0, "
                           + "remote_id TEXT, send_as INTEGER DEFAULT 4)");
                db.execSQL("CREATE TABLE file_transfers (_id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, "
                           + "external_filename TEXT, file_path TEXT, size INTEGER, status INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table of a uri, the uri's own condition and its argument(s). */
    private static String[] target(Uri uri) {
        // Returns { table, condition or null, arguments... }. The arguments are path segments, for
        // example conversations/abc/7 gives {"messages", "conversation_id = ? AND _id = ?", "abc",
        // "7"}.
        List<String> s = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case 0: return new String[] {"messages", null};
            case 1: return new String[] {"messages", "_id = ?", s.get(1)};
            case 2: return new String[] {"messages", "conversation_id = ?", s.get(1)};
            case 3: return new String[] {"messages", "conversation_id = ? AND _id = ?", s.get(1), s.get(2)};
            case 4: return new String[] {"file_transfers", null};
            case 5: return new String[] {"file_transfers", "_id = ?", s.get(1)};
            case 6: return new String[] {"file_transfers", "item_id = ?", s.get(2)};
            default: throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private static String where(String[] target, String selection) {
        if (target[1] == null || selection == null) {
            // When only one side exists, that side is used unchanged. Both null gives null,
            // meaning every row.
            return target[1] == null ? selection : target[1];
        }
        // The caller's selection is wrapped in parentheses so an OR inside it cannot escape the
        // uri's condition. Example: "conversation_id = ? AND (dir = 1 OR dir = 2)".
        return target[1] + " AND (" + selection + ")";
    }

    private static String[] args(String[] target, String[] selectionArgs) {
        // The uri's own arguments come first because its placeholders come first in the combined
        // where. Uris without a condition give an empty array.
        String[] own = Arrays.copyOfRange(target, 2, target.length);
        if (selectionArgs == null) {
            return own;
        }
        // Example: own {"abc"} plus caller {"1"} gives {"abc", "1"}.
        String[] all = Arrays.copyOf(own, own.length + selectionArgs.length);
        System.arraycopy(selectionArgs, 0, all, own.length, selectionArgs.length);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri);
        return helper.getReadableDatabase().query(t[0], projection, where(t, selection), args(t, selectionArgs),
                                                  null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        ContentValues row = new ContentValues(values);
        // For both conversation uri forms, the id in the path overrides any conversation_id in the
        // values.
        if (t[1] != null && t[1].startsWith("conversation_id")) {
            row.put("conversation_id", t[2]);
        }
        // The new row id is appended to the given uri. SQLite insert returns -1 on failure, which
        // then ends up as the appended id.
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(t[0], null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        return helper.getWritableDatabase().update(t[0], values, where(t, selection), args(t, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        return helper.getWritableDatabase().delete(t[0], where(t, selection), args(t, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The name a picked file shows to the user, or the uri's last segment. */
    public static String getDisplayName(ContentResolver resolver, Uri uri) {
        // Queries.query may return a null cursor, and try-with-resources skips closing a null
        // resource. Both a null and an empty cursor fall back to the last path segment.
        try (Cursor cursor = Queries.query(resolver, uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }

    /** Adds a transfer row for a message; returns the file transfer's id. */
    public static long addFileTransfer(ContentResolver resolver, long itemId, String name, String path, long size,
                                       int status) {
        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        values.put("external_filename", name);
        values.put("file_path", path);
        values.put("size", size);
        values.put("status", status);
        // FILE_TRANSFER_URI matches code 4, so the row goes to file_transfers and the id is read
        // back from the returned uri.
        return ContentUris.parseId(resolver.insert(FILE_TRANSFER_URI, values));
    }

    /** The app's own file for a message's transfer (under files/ft). */
    public static File transferFile(Context context, long itemId, String name) {
        File dir = new File(context.getFilesDir(), "ft");
        dir.mkdirs();
        // getName drops any directories in the name, so the file stays inside ft. Example: item 42
        // and "a/photo.jpg" give files/ft/42-photo.jpg.
        return new File(dir, itemId + "-" + new File(name).getName());
    }

    /**
     * Takes the app's own copy of a picked file for a message and adds its transfer row. A local file
     * is hard-linked when it can be (large files are not copied only to be refused).
     */
    public static void attachFile(Context context, ContentResolver resolver, Uri uri, long itemId) {
        String name = getDisplayName(resolver, uri);
        File file = transferFile(context, itemId, name);
        try {
            // Only file: uris try a hard link. For other schemes, or when linking fails, the
            // content is streamed into the app's file.
            if (!"file".equals(uri.getScheme()) || !link(file, uri.getPath())) {
                try (InputStream in = resolver.openInputStream(uri)) {
                    Files.copy(in, file.toPath());
                }
            }
        }
        catch (IOException | RuntimeException e) {
            log.warn("Cannot read the file to send: ", e);
        }
        // The size comes from the file on disk, which is 0 when nothing could be written. The
        // status always starts at 0.
        addFileTransfer(resolver, itemId, name, file.getPath(), file.length(), 0);
    }

    private static boolean link(File file, String target) {
        try {
            // A hard link shares the data without copying. It fails, for example, when the target
            // file already exists or is on another file system.
            Files.createLink(file.toPath(), Paths.get(target));
            return true;
        }
        catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public static String getFilePath(Context context, Uri fileTransferUri) {
        try (Cursor cursor = Queries.query(context.getContentResolver(), fileTransferUri, new String[] {"file_path"},
                                           null, null, null)) {
            // Returns null when the uri matches no row.
            return (cursor != null && cursor.moveToFirst()) ? cursor.getString(0) : null;
        }
    }

    public static void deleteFileTransfer(ContentResolver resolver, long itemId) {
        resolver.delete(MessageUris.fileTransferForItem(itemId), null, null);
    }
}
