/*
 * Gives shared access to the talk_history table, which holds one row per message with its chat id,
 * timestamp, sender name, icon blob and content. getInstance builds the store on the shared
 * PopupDatabaseHelper and opens the writable database at once. Every method is synchronized on the
 * store, and each write runs in its own transaction that is rolled back when an exception is
 * caught. close() also clears the helper's instance and the store's singleton, so the next
 * getInstance starts over.
 */
package app.popup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class TalkHistoryStore {
    public static TalkHistoryStore instance = null;
    /**
     * Code elsewhere reads these columns by position: ChatLoader takes _id at 0, time_stamp at 3,
     * user_icon at 5 and message at 7.
     */
    public static final String[] COLUMNS = new String[]{"_id", "content_type", "readed_flag", "time_stamp", "name", "user_icon", "chat_id", "message", "stamp_or_image", "app_package"};
    public PopupDatabaseHelper dbHelper = null;
    public SQLiteDatabase database = null;
    public Context context;

    public static synchronized TalkHistoryStore getInstance(Context context) {
        if (instance == null) {
            Context applicationContext = context.getApplicationContext();
            TalkHistoryStore store = new TalkHistoryStore();
            store.context = applicationContext;
            store.dbHelper = PopupDatabaseHelper.getInstance(applicationContext);
            store.database = store.dbHelper.getWritableDatabase();
            instance = store;
        }
        return instance;
    }

    public final synchronized void close() {
        SQLiteDatabase db = database;
        if (db != null && db.isOpen()) {
            try {
                database.close();
            } catch (Exception ignored) {
            }
        }
        PopupDatabaseHelper popupDatabaseHelper = dbHelper;
        if (popupDatabaseHelper != null) {
            try {
                popupDatabaseHelper.clearInstance();
            } catch (Exception ignored) {
            }
        }
        instance = null;
        database = null;
        dbHelper = null;
    }

    public final synchronized void clearAll() {
        database.beginTransaction();
        try {
            // A null where clause deletes every row of the table.
            database.delete("talk_history", null, null);
            database.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            database.endTransaction();
        }
    }

    /**
     * limit is the LIMIT text; for example "25" returns that chat's 25
     * newest rows.
     */
    public final synchronized Cursor queryByChatId(String chatId, String limit) {
        return database.query("talk_history", COLUMNS, "chat_id = ?", new String[]{chatId}, null, null, "time_stamp DESC", limit);
    }

    /**
     * Returns one row whose single column is the smallest _id, which is SQL NULL when the table is
     * empty.
     */
    public final synchronized Cursor queryMinId() {
        return database.rawQuery("SELECT MIN(_id) FROM talk_history", null);
    }

    /**
     * Reopens only when database was set to null while the helper is still held; after close()
     * both are null, so this does nothing.
     */
    public final synchronized void ensureDatabase() {
        if (database == null && dbHelper != null) {
            database = dbHelper.getWritableDatabase();
        }
    }

    public final synchronized void insertMessage(int contentType, long timeStamp, String name, byte[] userIcon, String chatId, String message, String stampOrImage, String appPackage) {
        database.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("content_type", contentType);
            // New messages always start with readed_flag 0.
            cv.put("readed_flag", 0);
            cv.put("time_stamp", timeStamp);
            cv.put("name", name);
            cv.put("user_icon", userIcon);
            cv.put("chat_id", chatId);
            cv.put("message", message);
            cv.put("stamp_or_image", stampOrImage);
            cv.put("app_package", appPackage);
            database.insert("talk_history", null, cv);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * sql names the column matched with LIKE, so sqlArgs holds one pattern; a chat id with no % or
     * _ in it matches exactly.
     */
    public final synchronized Cursor queryLike(String sql, String[] sqlArgs) {
        return database.query("talk_history", COLUMNS, sql.concat(" like ?"), sqlArgs, null, null, null);
    }

    public final synchronized void deleteByChat(String chatId) {
        database.beginTransaction();
        try {
            // Removes every message of one chat; an exception is swallowed and the delete is
            // rolled back.
            database.delete("talk_history", "chat_id=?", new String[]{chatId});
            database.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            database.endTransaction();
        }
    }

    public final synchronized void deleteById(String id) {
        database.beginTransaction();
        try {
            database.delete("talk_history", "_id=?", new String[]{id});
            database.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            database.endTransaction();
        }
    }

    public final synchronized void updateIcon(String id, byte[] userIcon) {
        database.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("user_icon", userIcon);
            database.update("talk_history", cv, "_id = ?", new String[]{id});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * limit is the LIMIT text and before the timestamp bound. Only rows strictly older than the
     * bound are returned, newest first.
     */
    public final synchronized Cursor queryBefore(String chatId, String limit, String before) {
        return database.query("talk_history", COLUMNS, "chat_id = ? AND time_stamp < ?", new String[]{chatId, before}, null, null, "time_stamp DESC", limit);
    }

    /**
     * Returns the row with the next larger _id in any chat, or no row at the end; queryPrevious
     * mirrors this with the next smaller _id.
     */
    public final synchronized Cursor queryNext(String id) {
        return database.rawQuery("SELECT * FROM talk_history WHERE _id > ? ORDER BY _id ASC LIMIT 1", new String[]{id});
    }

    public final synchronized void deleteOlderThan(long threshold) {
        database.beginTransaction();
        try {
            // The bound is strict: with threshold 1000, a row at 999 is deleted and a row at 1000
            // is kept.
            database.delete("talk_history", "time_stamp < ?", new String[]{String.valueOf(threshold)});
            database.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            database.endTransaction();
        }
    }

    public final synchronized String getChatId(String id) {
        Cursor cursor = database.rawQuery("SELECT chat_id FROM talk_history WHERE _id = ? LIMIT 1", new String[]{id});
        // Returned when no row has that _id; a matching row with a null chat_id gives null
        // instead.
        String chatId = "nil";
        if (cursor != null && cursor.moveToFirst()) {
            chatId = cursor.getString(0);
        }
        if (cursor != null) cursor.close();
        return chatId;
    }

    public final synchronized Cursor queryLargeIcons() {
        // SQLite length() of a blob counts bytes, so this lists the rows whose stored icon is
        // larger than 35000 bytes.
        return database.rawQuery("SELECT _id FROM talk_history WHERE length(user_icon) > 35000", null);
    }

    public final synchronized Cursor queryPrevious(String id) {
        return database.rawQuery("SELECT * FROM talk_history WHERE _id < ? ORDER BY _id DESC LIMIT 1", new String[]{id});
    }
}
