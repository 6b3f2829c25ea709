/*
 * An EditTextPreference that keeps its dialog's OK button disabled until the text reaches a
 * minimum length. The constructors read that length from the first entry of AttrIds.attrIds, and
 * each dialog's EditText gets the shared TextLengthWatcher. showDialog applies the same check once
 * to the text that is already stored.
 */
package com.lorrevo.apps.popupnotifier;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.popup.AttrIds;
import app.popup.TextLengthWatcher;

public class CustomEditTextPreference extends EditTextPreference {

    public static final int DEFAULT_MIN_LENGTH = 0;
    /**
     * Integer.MAX_VALUE is both the initial value and the attribute default, so without the
     * attribute no length passes the check. For example, with minLength 4, "abc" (3) disables OK
     * and "abcd" (4) enables it.
     */
    public int minLength = Integer.MAX_VALUE;

    public final TextLengthWatcher textWatcher;

    public CustomEditTextPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // init a textwatcher
        this.textWatcher = new TextLengthWatcher(this);

        //retrieve custom attributes
        final TypedArray a =
                context.obtainStyledAttributes(attrs, AttrIds.attrIds, 0, 0);

        // Index 0 refers to the first attribute id in AttrIds.attrIds.
        this.minLength = a.getInt(0, Integer.MAX_VALUE);

        a.recycle();
    }

    public CustomEditTextPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // init a textwatcher
        this.textWatcher = new TextLengthWatcher(this);

        //retrieve custom attributes
        final TypedArray a =
                context.obtainStyledAttributes(attrs, AttrIds.attrIds, 0, 0);

        this.minLength = a.getInt(0, Integer.MAX_VALUE);

        a.recycle();
    }

    @Override
    public final void onAddEditTextToDialogView(final View dialogView, final EditText editText) {

        super.onAddEditTextToDialogView(dialogView, editText);

        // The edit text is reused by every dialog, so the watcher is removed before it is attached.
        editText.removeTextChangedListener(this.textWatcher);
        editText.addTextChangedListener(this.textWatcher);
    }

    @Override
    public final void showDialog(final Bundle state) {
        // The check runs after super.showDialog because the dialog and its buttons exist only from
        // then on.
        super.showDialog(state);

        // disable ok button / dialog button (if not enough characters)
        final int length = getText().length();
        final Dialog dialog = getDialog();

        if(dialog != null) {
            // android.R.id.button1 is the positive button of an AlertDialog. When getDialog
            // returns null, the button state is left unchanged.
            final Button okButton = (Button) dialog.findViewById(android.R.id.button1);
            // check if text contains enough characters
            final boolean isAllowed = length >= this.minLength;
            okButton.setEnabled(isAllowed);
        }
    }

}
