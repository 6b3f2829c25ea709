/*
 * When an EditTextPreference is clicked, puts the cursor after the last character of its text and
 * returns true to report the click as handled.
 */
package app.popup;

import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.EditText;

public final class EditTextSelectionListener implements Preference.OnPreferenceClickListener {
    public EditTextSelectionListener() {}

    @Override
    public final boolean onPreferenceClick(Preference pref) {
        EditTextPreference edtPref = (EditTextPreference) pref;
        EditText editText = edtPref.getEditText();

        editText.setSelection(edtPref.getText().length());

        return true;
    }
}
