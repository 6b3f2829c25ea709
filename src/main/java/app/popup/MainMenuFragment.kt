/*
 * Shows the main menu screen, wires its buttons to MenuClickListener, checks on each resume
 * whether NotificationService is running, and handles results from the dialogs that listener
 * opens. The view binding exists only between onCreateView and onDestroyView, so every binding!!
 * use must run while the view exists. Results arrive through onResult, keyed by request code. Code
 * 116 comes from the popup-design picker and leads to createShortcut. Code 101 comes from the
 * app-info dialog. Shortcut creation takes one of two paths by platform level: a pin request on
 * Android 8.0 and later, or a launcher broadcast before that.
 */
package app.popup

import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Color
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.lorrevo.apps.popupnotifier.MyApplication
import com.lorrevo.apps.popupnotifier.NotificationService
import com.lorrevo.apps.popupnotifier.PopupWindowActivity
import com.lorrevo.apps.popupnotifier.PopupWindowNewActivity
import com.lorrevo.apps.popupnotifier.R
import databinding.MainMenuBinding

class MainMenuFragment: Fragment(), DialogResultListener {
    /**
     * Nullable so the view tree can be released in onDestroyView; it is non-null only while the
     * fragment's view exists.
     */
    var binding: MainMenuBinding? = null

    /**
     * DialogClose 時のコールバック関数
     */
    override fun onDialogClose(tag: String) {

    }

    /**
     * Dispatches first on requestCode and then on the integer stored under "result_bundle".
     * Unknown request codes are ignored, and the dialog is dismissed only in the branches below
     * that call dismiss.
     */
    override fun onResult(tag: String, requestCode: Int, bundle: Bundle, dialog: Dialog?, info: Bundle?) {

        when(requestCode) {
            // Design picker from MenuClickListener action 3, whose items list the new design first
            // and the old design second, matching results 0 and 1 here; any other result leaves
            // the dialog open.
            116 -> {
                val res = bundle.getInt("result_bundle")
                when(res) {
                    0 -> {
                        // 新ポップアップを作成
                        createShortcut(true)
                        if (dialog != null) {
                            dialog.dismiss()
                        }
                    }
                    1 -> {
                        // 旧ポップアップを作成
                        createShortcut(false)
                        if (dialog != null) {
                            dialog.dismiss()
                        }
                    }
                }
            }
            // App-info dialog from MenuClickListener action 1, which uses R.layout.info_dialog as
            // its custom view.
            101 -> {
                // AppInfo
                val res = bundle.getInt("result_bundle")
                when(res) {
                    -100 -> {
                        // Provide info
                        val versionText = dialog?.findViewById<TextView>(R.id.info_version) as TextView
                        var app = MyApplication.instance
                        val pm = app.getContext().packageManager
                        val pi = pm.getPackageInfo(app.getContext().packageName, 0)
                        // For example, versionName "2.1" and versionCode 45 give "Version : 2.1
                        // (r45)".
                        versionText.text = "Version : " + pi.versionName + " (r" + pi.versionCode + ")"
                    }
                    -1 -> {
                        // ダイアログは閉じない
                    }
                    -2 -> {
                        // ダイアログは閉じない
                    }
                    -3 -> {
                        // ダイアログは閉じない
                    }
                    else -> {
                        // Any other result value closes the dialog.
                        if (dialog != null) {
                            dialog.dismiss()
                        }
                    }
                }
            }

        }
    }

    /**
     * Asks the launcher for a home-screen shortcut that opens PopupWindowNewActivity when
     * newDesign is true and PopupWindowActivity otherwise; it does nothing when the fragment has
     * no activity.
     */
    fun createShortcut(newDesign: Boolean) {
        if (activity == null) return

        val intent: Intent
        val intentId: String
        val intentName: String

        if (newDesign) {
            intent = Intent(activity, PopupWindowNewActivity::class.java)
            intentName = getString(R.string.shortcut_show_popup_window)
            // The two designs use distinct ids, so pinning one design does not replace a pinned
            // shortcut for the other.
            intentId = "shortcut_show_popup_window_new"
        } else {
            intent = Intent(activity, PopupWindowActivity::class.java)
            intentName = getString(R.string.shortcut_show_popup_window_old)
            intentId = "shortcut_show_popup_window_old2"
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val shortcutManager =
                requireActivity().getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
            val shortcutInfo =
                ShortcutInfo.Builder(activity, intentId)
                    .setShortLabel(intentName)
                    .setIcon(Icon.createWithResource(activity, R.mipmap.ic_launcher_round))
                    .setIntent(intent.setAction(Intent.ACTION_VIEW))
                    .build()
            // The system shows its own confirmation, and no callback is passed, so this code is
            // not told whether the user accepted.
            shortcutManager.requestPinShortcut(shortcutInfo, null)
        } else {
            // Android 7.x 以前のショートカット作成
            run {
                // On older platforms the launch intent gets the VIEW action and the LAUNCHER
                // category, then is wrapped in an INSTALL_SHORTCUT broadcast that carries the name
                // and the square icon.
                intent.action = Intent.ACTION_VIEW
                intent.addCategory(Intent.CATEGORY_LAUNCHER)
                val idr =
                    Intent.ShortcutIconResource.fromContext(activity, R.mipmap.ic_launcher)
                val it = Intent()
                it.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent)
                it.putExtra(Intent.EXTRA_SHORTCUT_NAME, intentName)
                it.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, idr)
                it.action = "com.android.launcher.action.INSTALL_SHORTCUT"
                // With "duplicate" set to false, the launcher is asked not to add a second copy of
                // an identical shortcut.
                it.putExtra("duplicate", false)
                requireActivity().sendBroadcast(it)
                // The toast follows the send directly and appears only in this branch; the
                // broadcast gives no confirmation that a launcher added anything.
                Toast.makeText(
                    activity, getString(R.string.main_created_shortcut),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates without attaching; the container only supplies layout parameters.
        val view = inflater.inflate(R.layout.fragment_main_menu, container, false)
        binding = MainMenuBinding.bind(view)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding keeps the fragment from holding the destroyed view tree while the
        // fragment outlives its view.
        binding = null
    }

    /*
    アクティビティ再開時に実行
     */
    override fun onResume() {
        // Runs on every resume, so the status text reflects the service state after returning from
        // any other screen.
        super.onResume()
        // 通知サービスの稼働チェック
        val manager = (requireActivity() as AppCompatActivity).getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var isWorkingService = false
        // Integer.MAX_VALUE leaves the list uncapped. The first entry whose class name equals
        // NotificationService's shows the running text in dark gray and stops the scan.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (NotificationService::class.java.name == service.service.className) {
                // 通知サービスは動いていたら、動作テキスト表示
                isWorkingService = true
                binding!!.mainServiceState.text = getString(R.string.main_running_noti_service)
                binding!!.mainServiceState.setTextColor(Color.DKGRAY)
                break
            }
        }
        // When nothing matches, including an empty list, the not-working text is shown in red.
        if (!isWorkingService) {
            // 動いていなかったら、エラーテキストを表示する
            binding!!.mainServiceState.text = getString(R.string.main_not_working_noti_service)
            binding!!.mainServiceState.setTextColor(Color.RED)
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each button gets its own listener with an action code that selects a branch in
        // MenuClickListener.onClick. Code 6 has no branch of its own, so it reaches the else
        // branch, which opens RemoveAdsActivity.
        binding!!.popupButton.setOnClickListener(MenuClickListener(this, 2))
        binding!!.mainCreateShortcut.setOnClickListener(MenuClickListener(this, 3))
        binding!!.settingsButton.setOnClickListener(MenuClickListener(this, 4))
        binding!!.mainHelpButton.setOnClickListener(MenuClickListener(this, 5))
        binding!!.mainRemoveAdsButton.setOnClickListener(MenuClickListener(this, 6))
        binding!!.mainRecommendedAppButton.setOnClickListener(MenuClickListener(this, 0))
        binding!!.mainAppInfoButton.setOnClickListener(MenuClickListener(this, 1))
    }
}
