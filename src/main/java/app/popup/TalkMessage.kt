/*
 * Holds one chat message for a talk row and formats its time once, at construction.
 */
package app.popup

import android.graphics.Bitmap
import android.text.format.DateFormat

/**
 * トーク詳細リストの各行に対応するデータモデル。
 * テキスト・スタンプ・ファイルなど各LINEメッセージの表示内容を保持する。
 */
data class TalkMessage(
    val messageId: String,
    val chatId: String,
    val messageType: Int,
    val readFlag: Int,
    val timestamp: Long,
    val senderName: String,
    val icon: Bitmap?,
    val messageText: String,
    val fileName: String
) {
    /**
     * The year is shown only when the timestamp lies more than 31536000000 ms before now;
     * otherwise only month and day appear. kk is the hour counted 01 to 24.
     */
    val dateText: String = if (System.currentTimeMillis() - timestamp > 31536000000L) {
        DateFormat.format("yyyy/M/d, kk:mm:ss", timestamp).toString()
    } else {
        DateFormat.format("M/d, kk:mm:ss", timestamp).toString()
    }

    /**
     * List text and default string output show only the sender name.
     */
    override fun toString(): String = senderName
}
