/*
 * On each click, reads PopupWindowActivity.DEFAULT_VALUE into a local variable; the handler starts
 * nothing and changes no state.
 */
package app.popup;

import android.view.View;

import com.lorrevo.apps.popupnotifier.PopupWindowActivity;

public final class PopupClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View v) {
        int result = PopupWindowActivity.DEFAULT_VALUE;
    }

}
