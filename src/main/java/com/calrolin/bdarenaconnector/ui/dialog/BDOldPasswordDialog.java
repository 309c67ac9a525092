/*
 * Asks for the current password in a titleless dialog and hands a non-empty entry to a target
 * fragment that implements BDOldPasswordDialogListener. onCreateDialog inflates a layout found by
 * name in the host app's package, stores the field and the two buttons, and styles them from
 * BDArenaUISettings. The click listeners are attached only later, in onActivityCreated, so both
 * steps must run in that order before clicks do anything.
 */
package com.calrolin.bdarenaconnector.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.BDArenaUISettings;

public class BDOldPasswordDialog extends DialogFragment implements View.OnClickListener {

    private EditText oldPasswordEditText;

    private Button okButton;
    private Button cancelButton;

    public interface BDOldPasswordDialogListener {
        public void onPasswordInsert(String password);
    }

    /**
     * The listener must be a Fragment to become the target; onClick casts it back to the listener
     * interface.
     */
    public static BDOldPasswordDialog newInstance(BDOldPasswordDialogListener targetFragment) {
        BDOldPasswordDialog dialog = new BDOldPasswordDialog();
        dialog.setTargetFragment((Fragment) targetFragment, 1);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // okButton and cancelButton are assigned in onCreateDialog, which the DialogFragment
        // lifecycle runs before onActivityCreated, so the fields are already set here.
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            dismiss();
        } else if (v == okButton) {
            String oldPassword = oldPasswordEditText.getText().toString();

            // An empty entry is ignored and the dialog stays open; any non-empty text, even
            // spaces, is passed on unchanged before dismissing.
            if (oldPassword.length() > 0) {
                BDOldPasswordDialogListener caller = (BDOldPasswordDialogListener) getTargetFragment();
                caller.onPasswordInsert(oldPassword);

                dismiss();
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout and view ids are resolved by name at run time, so they must exist in the host
        // app's package under exactly these names.
        int layoutResourceId = this.getResources().getIdentifier("bdarenaconnector_me_oldpasssword_layout", "layout", this.getActivity().getPackageName());
        RelativeLayout mainLayout = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(layoutResourceId, null, false);

        oldPasswordEditText = (EditText) mainLayout.findViewById(this.getResources().getIdentifier("oldPasswordEditText", "id", this.getActivity().getPackageName()));
        oldPasswordEditText.setTypeface(BDArenaUISettings.getBoldTypeface());

        okButton = (Button) mainLayout.findViewById(this.getResources().getIdentifier("okButton", "id", this.getActivity().getPackageName()));
        okButton.setTypeface(BDArenaUISettings.getBoldTypeface());

        // A value of -1 means unset: the settings text colour is used when set, otherwise the
        // colour resource the settings point to.
        int textColor = (BDArenaUISettings.getUIButtonTextColor() != -1) ? BDArenaUISettings.getUIButtonTextColor() : getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
        okButton.setTextColor(textColor);

        // Background precedence is a confirm drawable from settings, then a confirm resource id,
        // then a tint of layer 0 of the layout's own background, which must be a LayerDrawable
        // holding a GradientDrawable there. setBackground needs API 16, hence the version branch.
        if (BDArenaUISettings.getDialogConfirmButtonDrawable() != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                okButton.setBackground(BDArenaUISettings.getDialogConfirmButtonDrawable());
            } else {
                okButton.setBackgroundDrawable(BDArenaUISettings.getDialogConfirmButtonDrawable());
            }
        } else if (BDArenaUISettings.getDialogConfirmButtonResource() != -1) {
            okButton.setBackgroundResource(BDArenaUISettings.getDialogConfirmButtonResource());
        } else {
            int backgroundColor = (BDArenaUISettings.getButtonColor() != -1) ? BDArenaUISettings.getButtonColor() : getResources().getColor(BDArenaUISettings.getButtonColorResource());
            ((GradientDrawable) ((LayerDrawable) okButton.getBackground()).getDrawable(0)).setColor(backgroundColor);
        }

        cancelButton = (Button) mainLayout.findViewById(this.getResources().getIdentifier("cancelButton", "id", this.getActivity().getPackageName()));
        cancelButton.setTypeface(BDArenaUISettings.getBoldTypeface());

        textColor = (BDArenaUISettings.getUIButtonTextColor() != -1) ? BDArenaUISettings.getUIButtonTextColor() : getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
        cancelButton.setTextColor(textColor);

        // Same precedence as okButton, but with the cancel drawable and resource; the fallback
        // tint uses the same shared button colour.
        if (BDArenaUISettings.getDialogCancelButtonDrawable() != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                cancelButton.setBackground(BDArenaUISettings.getDialogCancelButtonDrawable());
            } else {
                cancelButton.setBackgroundDrawable(BDArenaUISettings.getDialogCancelButtonDrawable());
            }
        } else if (BDArenaUISettings.getDialogCancelButtonResource() != -1) {
            cancelButton.setBackgroundResource(BDArenaUISettings.getDialogCancelButtonResource());
        } else {
            int backgroundColor = (BDArenaUISettings.getButtonColor() != -1) ? BDArenaUISettings.getButtonColor() : getResources().getColor(BDArenaUISettings.getButtonColorResource());
            ((GradientDrawable) ((LayerDrawable) cancelButton.getBackground()).getDrawable(0)).setColor(backgroundColor);
        }

        Dialog dialog = new Dialog(this.getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(mainLayout);

        return dialog;
    }
}
