/*
 * Handles clicks on the popup window's buttons, with the behaviour picked by the action code given
 * at construction. Action 0 opens the current chat when the talk fragment is visible. Otherwise it
 * launches an external chat app, or its lite variant, by explicit class name and may then close
 * the popup. Action 1 pops the talk fragment or closes the popup, and actions 2 and 3 switch the
 * presenter and the protect hint. Every other code marks the close as made by the user and
 * finishes the activity.
 */
package app.popup;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorrevo.apps.popupnotifier.PopupWindowNewActivity;
import com.lorrevo.apps.popupnotifier.R;

public final class PopupActionListener implements View.OnClickListener {

    public final int action;
    public final PopupWindowNewActivity activity;

    public PopupActionListener(PopupWindowNewActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("fragment_talk");
                // With no talk fragment visible, the button launches the external app instead of
                // opening a chat in place.
                if (fragment == null || !fragment.isVisible()) {
                    String lineActivity;
                    // The lite variant is launched only when this preference is on (default
                    // false).
                    if (NotifyUtils.getDefaultPreferences(activity).getBoolean("popup_new_open_button_line_lite", false)) {
                        // Starting an explicit class throws when that app or activity is absent,
                        // so the catch shows a toast instead.
                        try {
                            lineActivity = "com.linecorp.linelite.ui.android.main.IntroActivity";
                            Intent intent = new Intent("android.intent.action.VIEW");
                            intent.setClassName("com.linecorp.linelite", lineActivity);
                            activity.startActivity(intent);
                        } catch (Exception ignored) {
                            Toast.makeText(activity, "LINE Lite is not installed", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        try {
                            lineActivity = "jp.naver.line.android.activity.SplashActivity";
                            Intent intent = new Intent("android.intent.action.VIEW");
                            intent.setClassName("jp.naver.line.android", lineActivity);
                            activity.startActivity(intent);
                        } catch (Exception ignored) {
                            Toast.makeText(activity, activity.getString(R.string.line_is_not_installed), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Defaults to true, so the popup finishes after the launch unless the
                    // preference is turned off.
                    if (NotifyUtils.getDefaultPreferences(activity).getBoolean("close_popup_after_open_line", true)) {
                        activity.finish();
                        return;
                    }
                    return;
                }
                // Talk fragment visible: open its current chat with confirmation. Lookup or open
                // failures are swallowed.
                try {
                    String chatId = ((TalkFragment) fragment).getCurrentChatId();
                    activity.openChatWithConfirm(chatId, NotifyUtils.getChatInfo(chatId).getSecond());
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }
            case 1: {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("fragment_talk");
                // A visible talk fragment is dismissed by popping the back stack, and the activity
                // stays open.
                if (fragment != null && fragment.isVisible()) {
                    FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
                    if (supportFragmentManager != null) {
                        supportFragmentManager.popBackStack();
                        return;
                    }
                    return;
                }
                // Set before finish so the destroy handling treats this close as made by the user.
                activity.closingByUser = true;
                activity.finish();
                return;
            }
            case 2: {
                // Action 2 refreshes with false and hides the protect hint. Action 3 refreshes
                // with true, shows the hint and hides the action buttons.
                activity.refreshPresenter(false);
                activity.showProtectHint(false);
                return;
            }
            case 3: {
                activity.refreshPresenter(true);
                activity.showProtectHint(true);
                activity.hideActionButtons();
                return;
            }
            // Codes 4 to 7 and any unknown code behave the same: mark the close as made by the
            // user and finish.
            case 4:
                activity.closingByUser = true;
                activity.finish();
                return;
            case 5:
                activity.closingByUser = true;
                activity.finish();
                return;
            case 6:
                activity.closingByUser = true;
                activity.finish();
                return;
            case 7:
                activity.closingByUser = true;
                activity.finish();
                return;
            default:
                activity.closingByUser = true;
                activity.finish();
        }
    }
}
