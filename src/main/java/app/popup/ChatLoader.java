/*
 * Loads one chat's messages from talk_history into a newest-first list, at most 25 rows per load.
 * The constructor loads the latest page. loadPage(1) appends rows older than oldestTimestamp, and
 * loadPage(2) inserts rows newer than newestTimestamp at the top. Each load recomputes both bounds
 * from the ends of the list. A message without its own icon takes the icon of the user row that
 * matches chatId.
 */
package app.popup;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.core.AppContextHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class ChatLoader {
    /**
     * Kept newest first: index 0 holds the latest timestamp and the last index holds the oldest.
     */
    public final ArrayList<TalkMessage> items;
    public final HashMap<String, TalkMessage> itemsById;
    public long oldestTimestamp;
    public long newestTimestamp;
    /**
     * Set while loadPage runs, so a call that arrives during a load returns at once without
     * querying.
     */
    public boolean loading;

    public final int pageSize = 25;
    public final String chatId;

    public ChatLoader(String chatId) {
        this.items = new ArrayList<>();
        this.itemsById = new HashMap<>();

        this.chatId = chatId;
        loadPage(0);
    }
    public final void loadPage(int direction) {
        if (loading) return;
        loading = true;

        Cursor cursor = null;

        UserStore userStore = UserStore.getInstance(AppContextHolder.getContext());
        userStore.ensureDatabase();

        TalkHistoryStore talkHistoryStore = TalkHistoryStore.getInstance(AppContextHolder.getContext());
        talkHistoryStore.ensureDatabase();

        boolean insertAtTop = false;
        int inserted = 0;
        // 1 pages back to older messages, 2 fetches newer ones, anything else loads the latest page
        switch (direction) {
            default:
                insertAtTop = false;
                cursor = talkHistoryStore.queryByChatId(chatId, String.valueOf(pageSize));
                break;
            case 1:
                insertAtTop = false;
                cursor = talkHistoryStore.queryBefore(chatId, String.valueOf(pageSize), String.valueOf(oldestTimestamp));
                break;
            case 2:
                insertAtTop = true;
                // This branch queries database directly, so it holds the same monitor that the
                // store's synchronized methods use.
                synchronized (talkHistoryStore) {
                    cursor = talkHistoryStore.database.query("talk_history", TalkHistoryStore.COLUMNS, "chat_id = ? AND time_stamp > ?",
                            new String[]{chatId, String.valueOf(newestTimestamp)}, null, null, "time_stamp DESC", String.valueOf(pageSize));
                }
                break;
        }

        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            do {
                // Looks up, with LIKE, the user row whose _id matches chatId; this runs once per
                // message row and is closed before the next row.
                Cursor userCursor = userStore.queryUsers("_id", null, new String[]{chatId});
                byte[] userIconBlob;
                try {
                    // Column indices follow TalkHistoryStore.COLUMNS, where 5 is user_icon; a
                    // failed read becomes the one-byte placeholder.
                    userIconBlob = cursor.getBlob(5);
                } catch (Exception e) {
                    userIconBlob = new byte[]{0};
                }
                if ((userCursor != null) && (userCursor.getCount() > 0) && userCursor.moveToFirst()) {
                    // a single zero byte marks a message without its own icon; fall back to the user's icon
                    byte[] nullPlaceholder = {0};
                    if (Arrays.equals(userIconBlob, nullPlaceholder)) {
                        try {
                            // Index 3 of UserStore.COLUMNS is user_icon, since queryUsers was
                            // given a null projection.
                            userIconBlob = userCursor.getBlob(3);
                        } catch (Exception e) {
                            userIconBlob = nullPlaceholder;
                        }
                    }
                }
                if (userCursor != null) {
                    userCursor.close();
                }
                Bitmap avatarBitmap;
                try {
                    // Bytes that can't be decoded, such as the placeholder, give a null bitmap,
                    // either because decodeByteArray returns null or through the catch.
                    avatarBitmap = BitmapFactory.decodeByteArray(userIconBlob, 0, userIconBlob.length);
                } catch (Exception e) {
                    avatarBitmap = null;
                }

                // Null text columns become empty strings; chat_id, message and stamp_or_image come
                // from indices 6, 7 and 8.
                String id = cursor.getString(0) != null ? cursor.getString(0) : "";
                TalkMessage item = new TalkMessage(
                        id,
                        cursor.getString(6) != null ? cursor.getString(6) : "",
                        cursor.getInt(1),
                        cursor.getInt(2),
                        cursor.getLong(3),
                        cursor.getString(4) != null ? cursor.getString(4) : "",
                        avatarBitmap,
                        cursor.getString(7) != null ? cursor.getString(7) : "",
                        cursor.getString(8) != null ? cursor.getString(8) : ""
                );
                if (insertAtTop) {
                    // Rows come newest first, so each goes below the one before to keep the list
                    // newest first.
                    items.add(inserted++, item);
                } else {
                    items.add(item);
                }
                itemsById.put(id, item);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();


        // Both bounds come from the list ends: timestamps [300, 200, 100] give oldest 100 and
        // newest 300, so the next page-back asks for time_stamp < 100. An empty list sets both to
        // 0.
        oldestTimestamp = items.size() > 0 ? items.get(items.size() - 1).getTimestamp() : 0;
        newestTimestamp = items.size() > 0 ? items.get(0).getTimestamp() : 0;
        loading = false;
    }


}
