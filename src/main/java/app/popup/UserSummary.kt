/*
 * Holds one chat list entry and formats its last-message time once, at construction.
 */
package app.popup

import android.graphics.Bitmap
import android.text.format.DateFormat

/**
 * トーク一覧の各行に対応するデータモデル。
 * ユーザーのアイコン・名前・未読数・最終メッセージ時刻などを保持する。
 */
data class UserSummary(
    val userId: String,
    val name: String,
    val icon: Bitmap?,
    val unreadCount: Int,
    val lastTime: Long
) {
    /**
     * A lastTime of 0 gives an empty date. Otherwise the year appears only when lastTime lies more
     * than 31536000000 ms before now.
     */
    val dateText: String = if (lastTime == 0L) {
        ""
    } else if (System.currentTimeMillis() - lastTime > 31536000000L) {
        DateFormat.format("yyyy/M/d, kk:mm:ss", lastTime).toString()
    } else {
        DateFormat.format("M/d, kk:mm:ss", lastTime).toString()
    }

    override fun toString(): String = name
}
