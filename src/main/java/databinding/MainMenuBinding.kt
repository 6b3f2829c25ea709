/*
 * Looks up the main menu's views once in the constructor, from a view the caller has already
 * inflated. The constructor is private, so bind is the only way to create one.
 */
package databinding

import android.view.View
import android.widget.TextView
import com.lorrevo.apps.popupnotifier.R

/**
 * Views of MainMenuFragment's layout (fragment_main_menu).
 */
class MainMenuBinding private constructor(val root: View) {
    /**
     * Unlike the other fields it is typed TextView, so its text can be set without a cast.
     */
    val mainServiceState: TextView = root.findViewById(R.id.main_service_state)
    val popupButton: View = root.findViewById(R.id.popup_button)
    val mainCreateShortcut: View = root.findViewById(R.id.main_create_shortcut)
    val settingsButton: View = root.findViewById(R.id.settings_button)
    val mainHelpButton: View = root.findViewById(R.id.main_help_button)
    val mainRemoveAdsButton: View = root.findViewById(R.id.main_remove_ads_button)
    val mainRecommendedAppButton: View = root.findViewById(R.id.main_recommended_app_button)
    val mainAppInfoButton: View = root.findViewById(R.id.main_app_info_button)

    companion object {
        @JvmStatic
        fun bind(view: View) = MainMenuBinding(view)
    }
}
