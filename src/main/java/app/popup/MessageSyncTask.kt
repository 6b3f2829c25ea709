/*
 * Adds a chat's newest thumbnail files from an external-storage chat folder to the talk history,
 * then asks the service for a popup if any were added. It lists recent thumbs with
 * RecentThumbFilter, sorts them newest first with NotifyUtils.sortFilesByModified, and stores the
 * newest name in the user row. It then compares that file's time with the file named by the row's
 * previous value. Newer files not yet in history are inserted in ascending path order.
 */
package app.popup

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.os.Environment
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.popup.NotifyUtils.sortFilesByModified
import com.lorrevo.apps.popupnotifier.NotificationService
import java.io.File

/**
 * Runnable that records this chat's new thumbnail files as image messages and shows the popup when
 * at least one was added.
 */
class MessageSyncTask(
	val service: NotificationService,
	val talkId: String,
	val senderName: String,
	val imageBytes: ByteArray,
	val messageText: String,
	val appPackage: String,
) : Runnable {

	override fun run() {
		val messagesDirPath = Environment.getExternalStorageDirectory().path + "/android/data/jp.naver.line.android/files/chats/" + talkId + "/messages"
		// "0" means no newest file was found; later checks compare against it.
		var lastedImageName = "0"
		var chatPageImageName = "0"
		var fileList: Array<File>? = null
		var lastedImageFileDate = 0L

		// 画像ファイルのリストを取得
		if (ContextCompat.checkSelfPermission(service, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			val fileFilter = RecentThumbFilter(service)
			fileList = File(messagesDirPath).listFiles(fileFilter)
			// Without the permission or with no matching files, fileList stays null or empty and
			// no rows are inserted below.
			if (fileList != null && fileList.size != 0) {
				// 新しい順に整列させる
				try {
					sortFilesByModified(fileList, 0, fileList.size - 1)
				} catch (e: Exception) {
					// A failed sort is reported by a toast only; the list is then used in whatever
					// order it has.
					try {
						Toast.makeText(service, "ERROR : F001 : FileList", Toast.LENGTH_SHORT).show()
					} catch (e2: Exception) {
					}
				}
				// リストの先頭の画像ファイル名を取得
				if (fileList[0].exists()) {
					lastedImageName = fileList[0].name
					lastedImageFileDate = fileList[0].lastModified()
					fileList[0].name
				}
			}
		}

		// ユーザーDB 最新のメッセージ画像ファイル名の更新
		service.userDbAdapter = UserStore.getInstance(service)
		service.userDbAdapter.ensureDatabase()

		var chatPageImageFileDate = 0L
		val cursor = service.userDbAdapter.queryUsers("_id", null, arrayOf(talkId))
		if (cursor != null && cursor.moveToFirst()) {
			cursor.getString(0)
			// Column 4 is kept as the old name before the row is overwritten below, so the time
			// comparison uses the previous value.
			chatPageImageName = cursor.getString(4)
			if (lastedImageName == "0") {
				lastedImageName = chatPageImageName
			}
			val userAdapter = service.userDbAdapter
			synchronized(userAdapter) {
				userAdapter.database.beginTransaction()
				try {
					val values = ContentValues()
					values.put("letest_image_file_name", lastedImageName)
					userAdapter.database.update("user", values, "_id = ?", arrayOf(talkId))
					userAdapter.database.setTransactionSuccessful()
				} catch (e: Exception) {
					e.printStackTrace()
				} finally {
					userAdapter.database.endTransaction()
				}
			}
			// With no stored name, or a stored file that no longer exists, chatPageImageFileDate
			// stays 0 and every listed file counts as newer.
			if (chatPageImageName.length > 0 && chatPageImageName != "0") {
				val tmpFile = File(messagesDirPath + "/" + chatPageImageName)
				if (tmpFile.exists()) {
					chatPageImageFileDate = tmpFile.lastModified()
				}
			}
		}
		cursor?.close()

		service.talkDbAdapter = TalkHistoryStore.getInstance(service)
		service.talkDbAdapter.ensureDatabase()

		var addedCount = 0
		try {
			// Runs only when the newest listed file is newer than the stored one.
			if (chatPageImageFileDate < lastedImageFileDate && lastedImageName != "0" && chatPageImageName.length > 0) {

				if (ContextCompat.checkSelfPermission(service, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && fileList != null && fileList.size != 0) {

					val pathList = ArrayList<String>()
					for (file in fileList) {
						if (!file.exists()) continue
						// 一部スタンプ画像・画像・写真の場合のみ
						var beforeStampName = "0"
						try {
							beforeStampName = file.name.substringBefore('.')
						} catch (e: Exception) {
						}
						val stampCursor = service.talkDbAdapter.queryLike("stamp_or_image", arrayOf(beforeStampName))
						// 新しい順に並んでいるので、DB記録済みの画像以前のファイルで打ち切る
						if (chatPageImageFileDate >= file.lastModified()) {
							stampCursor?.close()
							break
						}
						// A file is kept only when queryLike finds no history row for its stem
						// before the dot.
						if (stampCursor == null || !stampCursor.moveToFirst()) {
							file.lastModified()
							pathList.add(file.path.toString())
							pathList.size
						}
						stampCursor?.close()
					}

					if (pathList.isNotEmpty()) {
						// Reverse string order followed by a backward loop inserts in ascending
						// path order; names compare as text, so "12.thumb" comes before "9.thumb".
						pathList.sortWith(reverseOrder())
					}

					for (i in pathList.size - 1 downTo 0) {
						val tmpFile = File(pathList[i])
						if (tmpFile.exists()) {
							// Every insert uses type 2 and the current time, with the same
							// senderName and imageBytes for each file.
							service.talkDbAdapter.insertMessage(2, System.currentTimeMillis(), senderName, imageBytes, talkId, messageText, tmpFile.name.substringBefore('.'), appPackage)
							addedCount++
							tmpFile.name.toString().substringBefore('.')
						}
					}
				}
			}
		} catch (e: Exception) {
			try {
				Toast.makeText(service, "ERROR : S002", Toast.LENGTH_SHORT).show()
			} catch (e3: Exception) {
			}
			e.toString()
		}

		if (addedCount > 0) {
			// 画面の起動状況を取得
			val flgScreenOn = service.isScreenOn
			val flgOnLockScreen = service.isOnLockScreen

			service.showPopup(talkId, flgScreenOn, flgOnLockScreen)
		}
	}
}
