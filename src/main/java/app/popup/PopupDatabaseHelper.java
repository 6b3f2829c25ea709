/*
 * Opens a SQLite database and creates or upgrades one of two schemas, chosen by variant: the user
 * and talk_history tables for variant 0 and the mySheet table otherwise. SQLiteOpenHelper calls
 * onCreate for a new file and onUpgrade when the stored version is lower than the one passed in,
 * and both dispatch on variant. getInstance keeps one shared variant-0 helper for popup_noti.db at
 * version 7. clearInstance drops it, so the next getInstance builds a new one.
 */
package app.popup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class PopupDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes existing files run onUpgrade with their old number, so each schema change
     * also needs a step in upgradeChatTables.
     */
    private static final int VERSION = 7;

    private static final String DATABASE_NAME = "popup_noti.db";

    public static PopupDatabaseHelper instance;

    // 0: chat tables, otherwise: the sheet table
    public final int variant;

    public PopupDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, int variant) {
        super(context, name, factory, version);
        this.variant = variant;
    }

    public static synchronized PopupDatabaseHelper getInstance( Context context ) {
        if ( instance == null ) {
            instance = new PopupDatabaseHelper( context, DATABASE_NAME, null, VERSION, 0 );
        }
        return instance;
    }

    /**
     * Creates the chat tables in their latest shape, so a fresh database never goes through the
     * upgrade steps.
     */
    private synchronized void createChatTables( SQLiteDatabase db ) {
        db.execSQL( "CREATE TABLE user (" +
                "_id" + " TEXT PRIMARY KEY," +
                "name" + " TEXT NOT NULL," +
                "is_group" + " INTEGER NOT NULL," +
                "user_icon" + " BLOB," +
                "letest_image_file_name" + " TEXT NOT NULL," +
                "letest_timestamp" + " INTEGER NOT NULL," +
                "package_name" + " TEXT NOT NULL," +
                "unread_count" + " INTEGER NOT NULL," +
                "exists_message" + " INTEGER NOT NULL" +
                ");");

        db.execSQL( "CREATE TABLE talk_history (" +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "content_type" + " INTEGER NOT NULL," +
                "readed_flag" + " INTEGER NOT NULL," +
                "time_stamp" + " INTEGER NOT NULL," +
                "name" + " TEXT NOT NULL," +
                "user_icon" + " BLOB," +
                "chat_id" + " TEXT NOT NULL," +
                "message" + " TEXT NOT NULL," +
                "stamp_or_image" + " TEXT," +
                "app_package" + " TEXT NOT NULL" +
                ");");
    }

    private synchronized void createSheetTable( SQLiteDatabase db ) {
        db.execSQL( "CREATE TABLE mySheet (_id INTEGER PRIMARY KEY AUTOINCREMENT,preference_key TEXT NOT NULL,value TEXT NOT NULL);" );
    }

    private synchronized void upgradeChatTables( SQLiteDatabase db, int oldVersion, int newVersion ){
        // The steps are cumulative: a less-or-equal test runs for every older version, and an
        // equality test runs only for that exact one. Example: from 3, the steps for 3, 4 and 6
        // run, adding package_name, unread_count and exists_message. From 5, only the two updates
        // and the step for 6 run.
        if ( oldVersion < newVersion ) {
            if ( oldVersion == 1 ) {
                // Existing rows get the given default, which lets a NOT NULL column be added to a
                // table that already has rows.
                db.execSQL( "alter table talk_history add app_package text not null default 'undef'" );
            }
            if ( oldVersion <= 2 ) {
                db.execSQL( "alter table user add letest_timestamp integer not null default 0" );
            }
            if ( oldVersion <= 3 ) {
                db.execSQL( "alter table user add package_name text not null default 'jp.naver.line.android'" );
            }
            if ( oldVersion <= 4 ) {
                db.execSQL( "alter table user add unread_count integer not null default 0" );
            }
            if ( oldVersion == 5 ) {
                // Rewrites values that match the text '0' to the integer 0 in both counters.
                db.execSQL( "update user set letest_timestamp = 0 where letest_timestamp = '0'" );
                db.execSQL( "update user set unread_count = 0 where unread_count = '0'" );
            }
            if ( oldVersion <= 6 ) {
                db.execSQL( "alter table user add exists_message integer not null default 1" );
            }
        }
    }

    /**
     * The sheet schema has no upgrade steps, so a version bump leaves mySheet unchanged.
     */
    private synchronized void upgradeSheetTable( SQLiteDatabase db, int oldVersion, int newVersion ) {}

    public void clearInstance() {
        // Locks the class, as getInstance does, since both touch the static field.
        synchronized ( PopupDatabaseHelper.class ) {
            if ( instance != null ) {
                instance = null;
            }
        }
    }

    @Override
    public final void onCreate( SQLiteDatabase db ) {
        switch ( variant ) {
            case 0:
                createChatTables( db );
                return;
            default:
                createSheetTable( db );
                return;
        }
    }

    @Override
    public final void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
        switch ( variant ) {
            case 0:
                upgradeChatTables( db, oldVersion, newVersion );
                return;
            default:
                upgradeSheetTable( db, oldVersion, newVersion );
                return;
        }
    }
}
