/*
 * Shows an AlertDialog described by its arguments bundle and reports results to a DialogCallback.
 * onCreateDialog reads title, message, list items, up to three button labels, cancelability, an
 * icon flag and an optional custom layout, adding each part only when it is present. Clicks go
 * through ResultDialogClickListener and showing goes through ResultShowListener, both bound to
 * this fragment. onAttach picks the callback and onDetach clears it. The arguments bundle must be
 * set, because the methods that read it do not check for null.
 */
package app.popup;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.lorrevo.apps.popupnotifier.R;

import listeners.ViewClickListener;

public class PlatformAlertDialogFragment extends DialogFragment {

    public DialogCallback callback;

    public PlatformAlertDialogFragment() {}

    public final int getRequestCode() {
        // An explicit request_code argument wins; otherwise the code given with setTargetFragment
        // is used.
        if (getArguments().containsKey("request_code")) {
            return getArguments().getInt("request_code");
        }
        return getTargetRequestCode();
    }
    
    @Override
    public final void dismiss() {
        // Any exception thrown by the framework dismiss is discarded, so callers never see a
        // failure from this call.
        try {
            super.dismiss();
        } catch (Exception e) {
            
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // A target fragment takes priority and is cast without a type check, so a target that does
        // not implement DialogCallback fails with ClassCastException. Without a target, the
        // activity must implement it or IllegalStateException is thrown.
        Object targetFragment = getTargetFragment();
        if (targetFragment == null) {
            targetFragment = getActivity();
            if (targetFragment == null || !(targetFragment instanceof DialogCallback)) {
                throw new IllegalStateException();
            }
        }

        this.callback = (DialogCallback) targetFragment;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.callback != null) {
            // Cancelling reports nothing back to the callback.
            getTag();
            getRequestCode();
            getDialog();
            getArguments().getBundle("params");
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        ResultDialogClickListener clickListener = new ResultDialogClickListener(this);
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String[] items = getArguments().getStringArray("items");
        String positiveLabel = getArguments().getString("positive_label");
        String negativeLabel = getArguments().getString("negative_label");
        String neutralLabel = getArguments().getString("neutral_label");

        // Missing boolean and int arguments read as false and 0, so by default the dialog is not
        // cancelable and has no icon and no custom view.
        setCancelable(getArguments().getBoolean("cancelable"));
        boolean hasAppIcon = getArguments().getBoolean("app_icon");
        int customViewId = getArguments().getInt("custom_view_id");
        int customViewButtonId = getArguments().getInt("button_id_on_custom_view");
        getArguments().getString("custom_dialog_tag");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if (items != null && items.length > 0) {
            builder.setItems(items, clickListener);
        }
        if (!TextUtils.isEmpty(positiveLabel)) {
            builder.setPositiveButton(positiveLabel, clickListener);
        }
        if (!TextUtils.isEmpty(negativeLabel)) {
            builder.setNegativeButton(negativeLabel, clickListener);
        }
        if (!TextUtils.isEmpty(neutralLabel)) {
            builder.setNeutralButton(neutralLabel, clickListener);
        }
        if (hasAppIcon) {
            builder.setIcon(R.mipmap.ic_launcher);
        }

        // The layout is inflated without a parent. If a button id is also given, that view gets a
        // ViewClickListener bound to this fragment.
        if (customViewId != 0) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View customView = inflater.inflate(customViewId, null);
            builder.setView(customView);

            if (customViewButtonId != 0) {
                View button = customView.findViewById(customViewButtonId);
                button.setOnClickListener(new ViewClickListener(this, 2));
            }
        }

        Dialog dialog = builder.create();
        dialog.setOnShowListener(new ResultShowListener(this));
        return dialog;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // With the callback cleared, a later onCancel skips its block.
        this.callback = null;
    }

}
