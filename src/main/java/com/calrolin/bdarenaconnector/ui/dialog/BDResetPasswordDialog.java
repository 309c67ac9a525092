/*
 * Builds a dialog in code, without a title, holding an e-mail field and OK and Cancel buttons, and
 * hands the trimmed entry to the target fragment set in newInstance. This object listens to both
 * buttons and tells them apart in onClick by comparing against the button fields that
 * onCreateDialog fills, so clicks depend on the dialog having been built first.
 */
package com.calrolin.bdarenaconnector.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calrolin.bdarenaconnector.BDArenaUISettings;

/**
 * Asks for the e-mail of the account whose password is reset and hands a non-empty entry to the
 * target fragment, which must implement BDResetPasswordDialogListener.
 */
public class BDResetPasswordDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onCreateDialog, and null until the dialog is built.
     */
    private EditText emailEditText;

    private Button okButton;
    private Button cancelButton;

    public interface BDResetPasswordDialogListener {
        public void onResetClick(String email);
    }

    public static BDResetPasswordDialog newInstance(BDResetPasswordDialogListener targetFragment) {
        BDResetPasswordDialog dialog = new BDResetPasswordDialog();
        // The listener is stored as the target fragment, so the argument must also be a support
        // Fragment or this cast throws ClassCastException; request code 1 is not read in this
        // class.
        dialog.setTargetFragment((Fragment) targetFragment, 1);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            dismiss();
        } else if (v == okButton) {
            // The entry is trimmed, so text made only of spaces counts as empty: OK then leaves
            // the dialog open and calls no one.
            String email = emailEditText.getText().toString().trim();
            if (email.length() > 0) {
                ((BDResetPasswordDialogListener) getTargetFragment()).onResetClick(email);
                // The dialog closes only after a non-empty e-mail has been delivered; Cancel
                // closes it without a callback.
                dismiss();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout mainLayout = new LinearLayout(this.getActivity());
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        emailEditText = new EditText(this.getActivity());
        // The e-mail input variation changes the keyboard only; this dialog checks nothing beyond
        // the entry being non-empty.
        emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEditText.setTypeface(BDArenaUISettings.getNormalTypeface());
        mainLayout.addView(emailEditText);

        okButton = new Button(this.getActivity());
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(this);
        mainLayout.addView(okButton);

        cancelButton = new Button(this.getActivity());
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(this);
        mainLayout.addView(cancelButton);

        Dialog dialog = new Dialog(this.getActivity());
        // A window feature has to be requested before setContentView, otherwise
        // requestWindowFeature throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(mainLayout);
        return dialog;
    }
}
