package com.lorrevo.apps.popupnotifier

import android.graphics.BitmapFactory
import app.core.AppContextHolder
import app.popup.UserStore
import app.popup.UserSummary

/**
 * The chat list: users that still have messages (exists_message 1), newest first, and an index
 * of them by user id. Loads on construction; reload() reads the table again.
 */
class UserContent {
    val items = ArrayList<UserSummary>()
    val index = HashMap<String, UserSummary>()

    init {
        reload()
    }

    fun reload() {
        items.clear()
        index.clear()
        val store = UserStore.getInstance(AppContextHolder.appContext())
        store.ensureDatabase()
        store.queryRecent("0", Int.MAX_VALUE.toString())?.use { cursor ->
            while (cursor.moveToNext()) {
                if (cursor.getInt(8) != 1) continue
                val icon = cursor.getBlob(3)
                // The one-byte placeholder icon decodes to null.
                val user = UserSummary(cursor.getString(0), cursor.getString(1),
                    icon?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }, cursor.getInt(7), cursor.getLong(5))
                items.add(user)
                index[user.userId] = user
            }
        }
    }
}
