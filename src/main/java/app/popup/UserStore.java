/*
 * Gives shared access to the user table, whose rows are keyed by _id; ChatLoader matches that key
 * against a chat id. Each row holds a name, a group flag, an icon blob, a latest timestamp, a
 * package name, an unread count and an exists_message flag. Like TalkHistoryStore, it builds on
 * the shared PopupDatabaseHelper, opens the writable database in getInstance and synchronizes
 * every method on the store. Each write runs in a transaction that is rolled back and logged on an
 * exception.
 */
package app.popup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class UserStore {
    public static UserStore instance = null;
    public PopupDatabaseHelper dbHelper = null;
    public SQLiteDatabase database = null;
    public Context context;
    /**
     * The default projection of queryUsers and queryRecent; user_icon sits at index 3, which
     * ChatLoader reads.
     */
    public static final String[] COLUMNS = new String[]{"_id", "name", "is_group", "user_icon", "letest_image_file_name", "letest_timestamp", "package_name", "unread_count", "exists_message"};

    public static synchronized UserStore getInstance(Context context) {
        if (instance == null) {
            Context applicationContext = context.getApplicationContext();
            UserStore store = new UserStore();
            store.context = applicationContext;
            store.dbHelper = PopupDatabaseHelper.getInstance(applicationContext);
            store.database = store.dbHelper.getWritableDatabase();
            instance = store;
        }
        return instance;
    }

    /**
     * column is matched with LIKE against the single pattern in sqlArgs; a null projection selects
     * every column in COLUMNS.
     */
    public final synchronized Cursor queryUsers(String column, String[] projection, String[] sqlArgs) {
        if (projection == null) {
            projection = COLUMNS;
        }
        return database.query("user", projection, column.concat(" like ?"), sqlArgs, null, null, null);
    }

    /**
     * The limit becomes "offset ,count", which SQLite reads as offset then count: ("20", "10")
     * skips the 20 most recent users and returns the next 10.
     */
    public final synchronized Cursor queryRecent(String offset, String count) {
        return database.query("user", COLUMNS,
                null, null, null, null,
                "letest_timestamp DESC", offset + " ," + count);
    }

    /**
     * Reopens only when database was set to null and the helper is still held.
     */
    public final synchronized void ensureDatabase() {
        if (database == null && dbHelper != null) {
            database = dbHelper.getWritableDatabase();
        }
    }
    /**
     * Rewrites every field except package_name and letest_image_file_name on the row with that
     * _id, and always sets exists_message to 1; an unknown id updates no row.
     */
    public final synchronized void updateUser(String id, String userName, int isGroup, byte[] userIcon, long letestTimestamp, int unreadCount) {
        database.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("name", userName);
            cv.put("is_group", isGroup);
            cv.put("user_icon", userIcon);
            cv.put("letest_timestamp", letestTimestamp);
            cv.put("unread_count", unreadCount);
            cv.put("exists_message", 1);
            database.update("user", cv, "_id = ?", new String[]{id});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    public final synchronized void deleteUser(String id) {
        database.beginTransaction();
        try {
            // Removes only the user row; that chat's messages in talk_history stay.
            database.delete("user", "_id=?", new String[]{id});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Sets exists_message back to 0 on every row where it is 1, leaving unread_count untouched.
     */
    public final synchronized void clearUnreadFlags() {
        database.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("exists_message", 0);
            database.update("user", cv, "exists_message = ?", new String[]{"1"});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }
    /**
     * Makes the same reset as clearUnreadFlags, limited to the row with that _id.
     */
    public final synchronized void clearExistsFlag(String id) {
        database.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("exists_message", 0);
            database.update("user", cv, "_id = ?", new String[]{id});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    public final synchronized void updateIcon(String id, byte[] userIcon) {
        database.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("user_icon", userIcon);
            database.update("user", cv, "_id = ?", new String[]{id});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    public final synchronized void updateTimestamp(String id, long timeStamp) {
        database.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("letest_timestamp", timeStamp);
            database.update("user", cv, "_id = ?", new String[]{id});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }
    public final void insertUser(String id, String userName, int isGroup, byte[] userIcon, long timestamp, String packageName) {
        // The block locks the store just as the synchronized methods do, so an insert can't
        // interleave with other calls on the store.
        synchronized (this) {
            database.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("_id", id);
                cv.put("name", userName);
                cv.put("is_group", isGroup);
                cv.put("user_icon", userIcon);
                // A new row starts with letest_image_file_name "0", unread_count 1 and
                // exists_message 1.
                cv.put("letest_image_file_name", "0");
                cv.put("letest_timestamp", timestamp);
                cv.put("package_name", packageName);
                cv.put("unread_count", 1);
                cv.put("exists_message", 1);
                // insert reports a failure, such as a rejected constraint, by returning -1 rather
                // than throwing, so such a failure reaches neither the catch nor the log.
                database.insert("user", null, cv);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
    }

}
