/*
 * Keeps the OK button of a CustomEditTextPreference dialog enabled only while the typed text has
 * at least minLength characters, rechecking on every text change.
 */
package app.popup;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.lorrevo.apps.popupnotifier.CustomEditTextPreference;

public final class TextLengthWatcher implements TextWatcher {
    public final CustomEditTextPreference preference;

    public TextLengthWatcher(CustomEditTextPreference preference)
    {
        this.preference = preference;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        int candidateTextLength = charSequence.length();
        Dialog dialog = preference.getDialog();

        if (dialog != null) {
            //OKボタンのインスタンス取得
            Button button = ((Button) dialog.findViewById(android.R.id.button1));
            // Example: with minLength 3, typing ab disables OK and abc enables it; with minLength
            // 0 it stays enabled. When no dialog is showing, nothing is updated.
            button.setEnabled(candidateTextLength >= preference.minLength);
        }
    }

}
