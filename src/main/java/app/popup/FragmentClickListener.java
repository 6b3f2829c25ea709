/*
 * Handles clicks on a talk fragment's buttons, picked by an action code. Code 0 opens or confirms
 * the current chat using its chat info. Any other code pops the back stack.
 */
package app.popup;

import android.view.View;

import androidx.fragment.app.FragmentManager;

public final class FragmentClickListener implements View.OnClickListener {

    public final int action;
    public final TalkFragment fragment;

    public FragmentClickListener(TalkFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                try {
                    String chatId = fragment.getCurrentChatId();
                    // Any failure while looking up or opening the chat is swallowed, so the click
                    // then does nothing.
                    fragment.openChatOrConfirm(chatId, (String) NotifyUtils.getChatInfo(chatId).getSecond());
                } catch (Exception ignored) {
                }
                return;
            }
            default: {
                FragmentManager fragmentManager = fragment.getFragmentManager();
                // A fragment with no manager ignores the click.
                if (fragmentManager != null) {
                    fragmentManager.popBackStack();
                }
            }
        }
    }
}
