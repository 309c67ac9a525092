/*
 * Builds a titleless login dialog with email and password fields and reports the user's choice to
 * a target fragment that implements BDLoginDialogListener. newInstance records that fragment and
 * can pass an email to prefill. onCreateDialog inflates a layout found by name in the host app's
 * package, keeps its views in fields and styles them from BDArenaUISettings. onClick depends on
 * those fields and then either dismisses, forwards the two strings, or signals a forgotten
 * password.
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
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaUISettings;

public class BDLoginDialog extends DialogFragment implements View.OnClickListener {

    /**
     * View references are assigned only in onCreateDialog; onClick compares the clicked view
     * against them by identity to tell the controls apart.
     */
    private TextView dialogTitleTextView;
    private TextView emailTextView;
    private TextView passwordTextView;
    private TextView dialogForgotPassLabel;

    private Button submitButton;
    private Button cancelButton;

    private EditText emailEditText;
    private EditText passwordEditText;

    public interface BDLoginDialogListener {
        public void onSubmitClick(String email, String password);

        public void onForgotPasswordClick();
    }

    /**
     * The listener is cast to Fragment, so it must be one; onClick casts the target back to
     * BDLoginDialogListener.
     */
    public static BDLoginDialog newInstance(BDLoginDialogListener targetFragment) {
        BDLoginDialog dialog = new BDLoginDialog();

        dialog.setTargetFragment((Fragment) targetFragment, 1);

        return dialog;
    }

    /**
     * The email travels in the arguments bundle and is written into the email field when
     * onCreateDialog runs; a null email leaves the field as the layout defines it.
     */
    public static BDLoginDialog newInstance(BDLoginDialogListener targetFragment, String email) {
        BDLoginDialog dialog = new BDLoginDialog();

        dialog.setTargetFragment((Fragment) targetFragment, 1);

        Bundle args = new Bundle();
        args.putString("email", email);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            dismiss();
        } else if (v == submitButton) {
            String email = emailEditText.getText().toString();
            String password = passwordEditText.getText().toString();

            // Submission needs both fields non-empty; otherwise the click does nothing and the
            // dialog stays open, so an email with an empty password neither calls the listener nor
            // dismisses.
            if (email.length() > 0 && password.length() > 0) {
                BDLoginDialogListener caller = (BDLoginDialogListener) getTargetFragment();
                caller.onSubmitClick(email, password);

                dismiss();
            }
        } else if (v == dialogForgotPassLabel) {
            // The forgot-password label notifies the target and dismisses without reading either
            // field.
            BDLoginDialogListener caller = (BDLoginDialogListener) getTargetFragment();
            caller.onForgotPasswordClick();

            dismiss();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int layoutResourceId = this.getResources().getIdentifier("bdarenaconnector_login_dialog_layout", "layout",
                this.getActivity().getPackageName());
        View view = this.getActivity().getLayoutInflater().inflate(layoutResourceId, null, false);

        dialogTitleTextView = (TextView) view
                .findViewById(this.getResources().getIdentifier("dialogTitleTextView", "id", this.getActivity().getPackageName()));
        dialogTitleTextView.setTypeface(BDArenaUISettings.getBoldTypeface());

        emailTextView = (TextView) view.findViewById(this.getResources().getIdentifier("emailTextView", "id", this.getActivity().getPackageName()));
        emailTextView.setTypeface(BDArenaUISettings.getBoldTypeface());

        passwordTextView = (TextView) view.findViewById(this.getResources().getIdentifier("passwordTextView", "id", this.getActivity().getPackageName()));
        passwordTextView.setTypeface(BDArenaUISettings.getBoldTypeface());

        emailEditText = (EditText) view.findViewById(this.getResources().getIdentifier("emailEditText", "id", this.getActivity().getPackageName()));
        emailEditText.setTypeface(BDArenaUISettings.getBoldTypeface());

        // getArguments is null when the dialog came from the one-argument newInstance, hence the
        // check before reading the email.
        if (getArguments() != null && getArguments().getString("email") != null) {
            emailEditText.setText(getArguments().getString("email"));
        }

        passwordEditText = (EditText) view.findViewById(this.getResources().getIdentifier("passwordEditText", "id", this.getActivity().getPackageName()));
        passwordEditText.setTypeface(BDArenaUISettings.getBoldTypeface());

        dialogForgotPassLabel = (TextView) view.findViewById(this.getResources().getIdentifier("dialogForgotPassLabel", "id", this.getActivity().getPackageName()));
        dialogForgotPassLabel.setTypeface(BDArenaUISettings.getNormalTypeface());
        // The label is made clickable here; onClick routes its clicks to onForgotPasswordClick.
        dialogForgotPassLabel.setOnClickListener(this);

        submitButton = (Button) view.findViewById(this.getResources().getIdentifier("submitButton", "id", this.getActivity().getPackageName()));
        submitButton.setTypeface(BDArenaUISettings.getBoldTypeface());

        // Here -1 marks an unset colour in BDArenaUISettings: the custom text colour wins when
        // set, otherwise the colour resource named by the settings is used.
        int textColor = (BDArenaUISettings.getUIButtonTextColor() != -1) ? BDArenaUISettings.getUIButtonTextColor() : getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
        submitButton.setTextColor(textColor);
        submitButton.setOnClickListener(this);

        // Background choice goes in order of precedence: a settings drawable, then a settings
        // resource id (-1 meaning none), then a tint of the layout's own background. setBackground
        // exists only from API 16, hence the version check and the older call beside it, with
        // SuppressLint silencing the lint warning.
        if (BDArenaUISettings.getDialogConfirmButtonDrawable() != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                submitButton.setBackground(BDArenaUISettings.getDialogConfirmButtonDrawable());
            } else {
                submitButton.setBackgroundDrawable(BDArenaUISettings.getDialogConfirmButtonDrawable());
            }
        } else if (BDArenaUISettings.getDialogConfirmButtonResource() != -1) {
            submitButton.setBackgroundResource(BDArenaUISettings.getDialogConfirmButtonResource());
        } else {
            // This fallback expects the layout's button background to be a LayerDrawable whose
            // first layer is a GradientDrawable; that layer's fill is set to the settings button
            // colour, or to the colour resource when that colour is -1.
            int backgroundColor = (BDArenaUISettings.getButtonColor() != -1) ? BDArenaUISettings.getButtonColor() : getResources().getColor(BDArenaUISettings.getButtonColorResource());
            ((GradientDrawable) ((LayerDrawable) submitButton.getBackground()).getDrawable(0)).setColor(backgroundColor);
        }

        // The cancel button repeats the submit button's styling but takes its drawable and
        // resource from the cancel settings; only the fallback colour is shared.
        cancelButton = (Button) view.findViewById(this.getResources().getIdentifier("cancelButton", "id", this.getActivity().getPackageName()));
        cancelButton.setTypeface(BDArenaUISettings.getBoldTypeface());

        textColor = (BDArenaUISettings.getUIButtonTextColor() != -1) ? BDArenaUISettings.getUIButtonTextColor() : getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
        cancelButton.setTextColor(textColor);
        cancelButton.setOnClickListener(this);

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
        dialog.setContentView(view);
        
        return dialog;
    }
}
