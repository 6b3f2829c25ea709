/*
 * Keeps one process-wide handle on settings.db, whose mySheet table holds preference rows of key
 * and value. Exclusions are rows keyed running_app_exclusion_sw whose value is a package path.
 * close() clears the singleton, so the next getInstance builds a fresh store that needs open()
 * again.
 */
package app.popup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Single shared store for settings.db. getInstance only builds the helper, so open() must run
 * before querySettings, insertExclusion or deleteExclusion, which use database directly.
 */
public final class SettingsStore {
    public static SettingsStore instance = null;
    public PopupDatabaseHelper dbHelper = null;
    public SQLiteDatabase database = null;
    public Context context;

    public static synchronized SettingsStore getInstance(Context context) {
        if (instance == null) {
            // Stores the application context, so the singleton does not hold on to whatever
            // component passed its context in.
            Context applicationContext = context.getApplicationContext();
            SettingsStore store = new SettingsStore();
            store.context = applicationContext;
            store.dbHelper = new PopupDatabaseHelper(store.context, "settings.db", null, 1, 1);
            instance = store;
        }
        return instance;
    }

    public final synchronized void open() {
        database = dbHelper.getWritableDatabase();
    }

    public final synchronized void close() {
        SQLiteDatabase db = database;
        if (db != null && db.isOpen()) {
            try {
                database.close();
            } catch (Exception ignored) {
            }
        }
        // A reference kept past close() has no helper and no database, so open() or a query on it
        // fails; get a new store from getInstance.
        context = null;
        instance = null;
        database = null;
        dbHelper = null;
    }

    /**
     * column is matched with LIKE, so sqlArgs holds exactly one pattern. projection lists the
     * columns returned.
     */
    public final synchronized Cursor querySettings(String column, String[] projection, String[] sqlArgs) {
        return database.query("mySheet", projection, column.concat(" like ?"), sqlArgs, null, null, null);
    }

    /**
     * Writes one row keyed running_app_exclusion_sw with the path as its value; deleteExclusion
     * removes every row matching that pair.
     */
    public final synchronized void insertExclusion(String packagePath) {
        ContentValues values = new ContentValues();
        values.put("preference_key", "running_app_exclusion_sw");
        values.put("value", packagePath);
        database.insert("mySheet", null, values);
    }

    public final synchronized void deleteExclusion(String packagePath) {
        database.beginTransaction();
        try {
            database.delete("mySheet", "preference_key =? AND value =? ", new String[]{"running_app_exclusion_sw", packagePath});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // An exception skips setTransactionSuccessful, so endTransaction rolls the delete back
            // and the error is only printed.
            database.endTransaction();
        }
    }
}
