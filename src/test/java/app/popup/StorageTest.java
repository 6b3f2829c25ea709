package app.popup;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The storage layer: PopupDatabaseHelper's schemas and upgrades, UserStore, TalkHistoryStore, SettingsStore. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private Context context;

    @Before
    public void setUp() {
        // Running reset first as well means a test never begins with a cached instance.
        reset();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void reset() {
        // Closing before dropping the reference releases the database connection that the instance
        // holds.
        if (PopupDatabaseHelper.instance != null) PopupDatabaseHelper.instance.close();
        if (SettingsStore.instance != null) SettingsStore.instance.close();
        PopupDatabaseHelper.instance = null;
        UserStore.instance = null;
        TalkHistoryStore.instance = null;
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        // table_info gives one row per column in declaration order, with the column name at index
        // 1.
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(1));
        }
        return names;
    }

    private static List<String> strings(Cursor cursor, String column) {
        List<String> values = new ArrayList<>();
        // Reading inside try-with-resources closes the cursor passed in once every row is read.
        try (Cursor c = cursor) {
            while (c.moveToNext()) values.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return values;
    }

    /**
     * Returns the first column of the first row as text, so numbers come back as strings such as
     * "3".
     */
    private static String one(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void createsBothSchemas() {
        SQLiteDatabase chat = PopupDatabaseHelper.getInstance(context).getWritableDatabase();
        assertEquals(List.of(UserStore.COLUMNS), columns(chat, "user"));
        assertEquals(List.of(TalkHistoryStore.COLUMNS), columns(chat, "talk_history"));
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.open();
        assertEquals(List.of("_id", "preference_key", "value"), columns(settings.database, "mySheet"));
    }

    /** An install at each old version: version N has the columns that the steps below N added. */
    @Test
    public void upgradesEveryOldVersionToTheCurrentSchema() {
        // Each of the old versions 1 to 6 gets its own database, upgraded to version 7 below.
        for (int version = 1; version <= 6; version++) {
            // Deleting the file first makes each version start from an empty database.
            context.deleteDatabase("popup_noti.db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("popup_noti.db"), null);
            old.execSQL("CREATE TABLE user (_id TEXT PRIMARY KEY, name TEXT NOT NULL, is_group INTEGER NOT NULL,"
                    + " user_icon BLOB, letest_image_file_name TEXT NOT NULL)");
            old.execSQL("CREATE TABLE talk_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, content_type INTEGER NOT NULL,"
                    + " readed_flag INTEGER NOT NULL, time_stamp INTEGER NOT NULL, name TEXT NOT NULL, user_icon BLOB,"
                    + " chat_id TEXT NOT NULL, message TEXT NOT NULL, stamp_or_image TEXT)");
            // One user and one message are stored before the upgrade, to check that both rows
            // survive it.
            old.execSQL("INSERT INTO user VALUES ('u', 'Ann', 0, NULL, '0')");
            old.execSQL("INSERT INTO talk_history (content_type, readed_flag, time_stamp, name, chat_id, message)"
                    + " VALUES (1, 0, 100, 'Ann', 'u', 'hi')");
            // The hand-added columns use defaults that stand out, so the assertions can tell
            // values kept from old data apart from values the upgrade fills in.
            if (version >= 2) old.execSQL("ALTER TABLE talk_history ADD app_package TEXT NOT NULL DEFAULT 'a.pkg'");
            if (version >= 3) old.execSQL("ALTER TABLE user ADD letest_timestamp INTEGER NOT NULL DEFAULT 1500");
            if (version >= 4) old.execSQL("ALTER TABLE user ADD package_name TEXT NOT NULL DEFAULT 'p.pkg'");
            if (version >= 5) old.execSQL("ALTER TABLE user ADD unread_count INTEGER NOT NULL DEFAULT 2");
            old.setVersion(version);
            old.close();

            // Opening through the helper sees the stored version and upgrades from it.
            SQLiteDatabase db = PopupDatabaseHelper.getInstance(context).getWritableDatabase();
            String at = "from version " + version;
            assertEquals(at, 7, db.getVersion());
            assertEquals(at, List.of(UserStore.COLUMNS), columns(db, "user"));
            assertEquals(at, List.of(TalkHistoryStore.COLUMNS), columns(db, "talk_history"));
            // From version 1 the upgrade fills "undef", 0, the LINE package and 0; from version 5
            // the hand-set "a.pkg", 1500, "p.pkg" and 2 are kept.
            assertEquals(at, version >= 2 ? "a.pkg" : "undef", one(db, "SELECT app_package FROM talk_history"));
            assertEquals(at, version >= 3 ? "1500" : "0", one(db, "SELECT letest_timestamp FROM user"));
            assertEquals(at, version >= 4 ? "p.pkg" : "jp.naver.line.android", one(db, "SELECT package_name FROM user"));
            assertEquals(at, version >= 5 ? "2" : "0", one(db, "SELECT unread_count FROM user"));
            assertEquals(at, "1", one(db, "SELECT exists_message FROM user"));
            assertEquals(at, "Ann hi", one(db, "SELECT u.name || ' ' || t.message FROM user u, talk_history t"));
            // Closing here lets the next pass delete and rebuild the file.
            reset();
        }
    }

    @Test
    public void userStoreKeepsUsersAndTheirFlags() {
        UserStore users = UserStore.getInstance(context);
        users.insertUser("u1", "Ann", 0, null, 100, "p.pkg");
        users.insertUser("u2", "Bob", 1, null, 300, "p.pkg");
        users.insertUser("u3", "Cid", 0, null, 200, "p.pkg");
        SQLiteDatabase db = users.database;
        // A new user starts with unread count 1, exists flag 1 and image name "0".
        assertEquals("1 1 0", one(db, "SELECT unread_count || ' ' || exists_message || ' ' || letest_image_file_name FROM user WHERE _id = 'u1'"));

        // The flags are cleared but the counts stay, so three users of count 1 sum to 3.
        users.clearUnreadFlags();
        assertEquals("0", one(db, "SELECT SUM(exists_message) FROM user"));
        assertEquals("3", one(db, "SELECT SUM(unread_count) FROM user"));

        // The update sets name, time and unread count, sets the exists flag back to 1 and leaves
        // the package as it was.
        users.updateUser("u1", "Ann B", 0, new byte[]{1}, 400, 5);
        assertEquals("Ann B 400 5 1 p.pkg", one(db, "SELECT name || ' ' || letest_timestamp || ' ' || unread_count || ' '"
                + " || exists_message || ' ' || package_name FROM user WHERE _id = 'u1'"));
        users.clearExistsFlag("u1");
        assertEquals("0", one(db, "SELECT exists_message FROM user WHERE _id = 'u1'"));

        // paging newest first: offset, then count
        assertEquals(List.of("u1", "u2"), strings(users.queryRecent("0", "2"), "_id"));
        assertEquals(List.of("u3"), strings(users.queryRecent("2", "1"), "_id"));
        assertEquals(List.of("Bob"), strings(users.queryUsers("_id", null, new String[]{"u2"}), "name"));
        users.deleteUser("u2");
        assertEquals(List.of("u1", "u3"), strings(users.queryRecent("0", "10"), "_id"));
    }

    @Test
    public void talkHistoryPagesAndDeletesByTime() {
        TalkHistoryStore talk = TalkHistoryStore.getInstance(context);
        talk.insertMessage(1, 100, "Ann", null, "c", "one", null, "p.pkg");
        talk.insertMessage(1, 200, "Ann", null, "c", "two", null, "p.pkg");
        talk.insertMessage(1, 250, "Bob", null, "d", "other", null, "p.pkg");
        talk.insertMessage(1, 300, "Ann", null, "c", "three", null, "p.pkg");
        // New messages are stored with their read flag 0.
        assertEquals("0", one(talk.database, "SELECT MAX(readed_flag) FROM talk_history"));

        // The second argument limits the rows, so chat c gives only its two newest messages.
        assertEquals(List.of("three", "two"), strings(talk.queryByChatId("c", "2"), "message"));
        assertEquals(List.of("one"), strings(talk.queryBefore("c", "10", "200"), "message"));
        // Next and previous go by row id across chats: id 1 is followed by 2, nothing follows 4,
        // and 3, from chat d, comes before 4.
        assertEquals(List.of("two"), strings(talk.queryNext("1"), "message"));
        assertEquals(List.of(), strings(talk.queryNext("4"), "message"));
        assertEquals(List.of("other"), strings(talk.queryPrevious("4"), "message"));
        assertEquals("d", talk.getChatId("3"));
        // An unknown row id gives the string "nil".
        assertEquals("nil", talk.getChatId("99"));

        // Only the message at time 100 is removed, since the one at exactly 200 stays, so the
        // smallest id left is 2.
        talk.deleteOlderThan(200);
        assertEquals(List.of("two", "other", "three"), strings(talk.queryLike("chat_id", new String[]{"%"}), "message"));
        assertEquals("2", one(talk.database, "SELECT MIN(_id) FROM talk_history"));
    }

    @Test
    public void exclusionRowsAreKeptByKeyAndValue() {
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.open();
        settings.insertExclusion("a.pkg");
        settings.insertExclusion("b.pkg");
        // This row shares a value with an exclusion but has another key, so deleting the exclusion
        // must leave it.
        settings.database.execSQL("INSERT INTO mySheet (preference_key, value) VALUES ('other_key', 'a.pkg')");

        settings.deleteExclusion("a.pkg");
        assertEquals(List.of("b.pkg"), strings(settings.querySettings("preference_key",
                new String[]{"value"}, new String[]{"running_app_exclusion_sw"}), "value"));
        assertEquals(List.of("a.pkg"), strings(settings.querySettings("preference_key",
                new String[]{"value"}, new String[]{"other_key"}), "value"));
    }
}
