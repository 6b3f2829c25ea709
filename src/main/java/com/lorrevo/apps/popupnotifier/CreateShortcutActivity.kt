/*
 * Runs the same shortcut handshake as CreateNewShortcutActivity, but the shortcut opens
 * PopupWindowActivity and carries the older label string. The component-name check compares
 * against this class's own name, so a start under any other component name gets only the toast.
 */
package com.lorrevo.apps.popupnotifier

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class CreateShortcutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // このアクティビティ自身のクラス名を取得
        val className = intent?.component?.className

        // 正当な呼び出しか確認
        if (className == "$packageName.CreateShortcutActivity") {

            // 表示するアクティビティ
            val shortcutIntent = Intent(this, PopupWindowActivity::class.java)

            // ショートカットの名前
            val shortcutName = getString(R.string.shortcut_show_popup_window_old)

            // ショートカットアイコン
            shortcutIntent.action = Intent.ACTION_VIEW
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            val shortcutIconResource = Intent.ShortcutIconResource.fromContext(
                this,
                R.mipmap.ic_launcher
            )
            // フラグを立てて返却
            val intent = Intent().also {
                // The target intent is nested inside the result as an extra; nothing is started
                // from this activity itself.
                it.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
                it.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName)
                it.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIconResource)
                it.action = "com.android.launcher.action.INSTALL_SHORTCUT"
                it.putExtra("duplicate", false)
            }

            // RESULT_OK here is the constant inherited from Activity, the same value the sibling
            // class names explicitly.
            setResult(RESULT_OK, intent)
            finish()

        } else {
            // 不当な呼び出しへの対応
            Toast.makeText(this, "ERROR : SC001", Toast.LENGTH_LONG).show()
        }
    }
}
