/*
 * Answers a request to create a home-screen shortcut that opens PopupWindowNewActivity. onCreate
 * first checks that it was started under its own component name. It then builds a view intent for
 * the target and packs it, with a label and the launcher icon, into the shortcut extras. It
 * returns that as RESULT_OK and finishes. Any other start only shows an error toast and leaves the
 * activity open.
 */
package com.lorrevo.apps.popupnotifier

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class CreateNewShortcutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // このアクティビティ自身のクラス名を取得
        val className = intent?.component?.className

        // 正当な呼び出しか確認
        if (className == "$packageName.CreateNewShortcutActivity") {

            // 表示するアクティビティ
            val shortcutIntent = Intent(this, PopupWindowNewActivity::class.java)

            // ショートカットの名前
            val shortcutName = getString(R.string.shortcut_show_popup_window)

            // ショートカットアイコン
            shortcutIntent.action = Intent.ACTION_VIEW
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            val shortcutIconResource = Intent.ShortcutIconResource.fromContext(
                this,
                R.mipmap.ic_launcher
            )
            // フラグを立てて返却
            val intent = Intent().also {
                it.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
                it.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName)
                it.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIconResource)
                it.action = "com.android.launcher.action.INSTALL_SHORTCUT"
                it.putExtra("duplicate", false)
            }

            // The extras go to the caller that started this activity for a result, and finish()
            // must follow so that control returns to that caller.
            setResult(Activity.RESULT_OK, intent)
            finish()

        } else {
            // 不当な呼び出しへの対応
            Toast.makeText(this, "ERROR : SC001", Toast.LENGTH_LONG).show()
        }
    }
}
