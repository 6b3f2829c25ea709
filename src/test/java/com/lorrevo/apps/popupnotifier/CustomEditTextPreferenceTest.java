/*
 * Opens the settings screen under Robolectric and takes the font-size preference that the
 * preferences XML declares, whose minLength is 1. It then checks that the OK button of its edit
 * dialog follows that minimum, both when the dialog opens on stored text and as the user types.
 */
package com.lorrevo.apps.popupnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomEditTextPreferenceTest {

    @Test
    public void okButtonFollowsMinLengthFromPreferencesXml() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment settings =
                (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        CustomEditTextPreference pref =
                (CustomEditTextPreference) settings.findPreference("popup_font_size");
        assertEquals(1, pref.minLength);

        // Stored text below the minimum: the dialog opens with OK disabled.
        pref.setText("");
        // showDialog(null) opens the dialog directly without a click. The positive button exists
        // only once the dialog is shown, so it is fetched afterwards and the same instance is
        // re-checked after each edit.
        pref.showDialog(null);
        Button ok = ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());

        // Typing follows the same rule: enabled at the minimum, disabled again below it.
        pref.getEditText().setText("9");
        assertTrue(ok.isEnabled());
        pref.getEditText().setText("");
        assertFalse(ok.isEnabled());
    }
}
