/*
 * Shows a registration form for the local player and submits it through the BDArenaConnector
 * singleton. onCreateView inflates the layout by resource name and styles each field and button
 * from BDArenaUISettings, falling back to resources. It then restores the photo, gender and birth
 * year held in instance fields, and wires the host activity's left and right toolbar buttons to
 * cancel and save. Gender and birth year come from BDListDialog pickers whose choices return to
 * onItemSelected keyed by dialog tag, while the photo bytes arrive from the host through
 * setLastBytesSaved. Saving runs validateField, then a policy confirmation, then the connector
 * call, and the inner Observer handles the outcome. The instance is retained, so these fields and
 * the one-time observer registration outlive view recreation until onDestroy unregisters the
 * observer.
 */
package com.calrolin.bdarenaconnector.modules.me;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.R;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.core.BDArenaSettings;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleActivity;
import com.calrolin.bdarenaconnector.ui.BDCircleImageView;
import com.calrolin.bdarenaconnector.ui.dialog.BDListDialog;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.util.ArrayList;

public class BDProfileRegistrationFragment extends Fragment implements View.OnClickListener, BDListDialog.BDListDialogListener {
    /**
     * Raw image bytes of the photo the user picked, passed as the avatar to the registration call;
     * null means no new photo has been chosen, and onCreateView then shows the stored or default
     * avatar instead.
     */
    private byte[] lastBytesSaved = null;
    /**
     * Holds the chosen birth year, not a full date; 0 means nothing picked yet, which
     * validateField rejects because it only accepts values above 0.
     */
    private int dateOfBirth = 0;
    private EditText emailEditText;
    private EditText nicknameEditText;
    private EditText passwordEditText;
    private EditText retypePasswordEditText;
    /**
     * Three states: null until the gender dialog returns, then true or false; validateField blocks
     * saving while it is null.
     */
    private Boolean isMale = null;
    private Button ageButton;
    private Button genderButton;
    private BDCircleImageView photoImage;
    private RelativeLayout photoContainer;
    private TextView registerPolicyText;
    /**
     * Guards the single registerEventsObserver call, because onCreateView runs again each time the
     * retained fragment's view is recreated and would otherwise register the same observer
     * repeatedly.
     */
    private Boolean canRegisterObserver = true;
    /**
     * Set when the registration request is sent and cleared by either Observer callback, so a
     * recreated view can show the progress dialog again while the request is still pending.
     */
    private Boolean saveInProgress = false;

    private BDArenaConnector connector = BDArenaConnector.getInstance();
    /**
     * One observer instance per fragment, so the object unregistered in onDestroy is the same one
     * registered in onCreateView.
     */
    private BDArenaConnectorAdapter observer = new Observer();

    public byte[] getLastBytesSaved() {
        return lastBytesSaved;
    }

    public BDCircleImageView getPhotoImage() {
        return photoImage;
    }

    @Override
    public void onClick(View v) {

        // Clicks are told apart by comparing the view against the stored fields, so the fields
        // must be assigned in onCreateView before any click arrives. The photo click hands picking
        // to the host activity, which is expected to return the result through setLastBytesSaved.
        if (v == photoContainer) {
            ((BDArenaConsoleActivity)getActivity()).chooseImage();
        } else if (v == genderButton) {

            // The option order (male, then female) only affects display, because onItemSelected
            // decides the gender by comparing the chosen text with the female string.
            ArrayList<String> options = new ArrayList<String>();
            options.add(getString(getResources().getIdentifier("gender_male", "string", getActivity().getPackageName())));
            options.add(getString(getResources().getIdentifier("gender_female", "string", getActivity().getPackageName())));

            // The tag passed to show is what onItemSelected later receives, so it must match the
            // string checked there.
            BDListDialog listDialog = BDListDialog.newInstance(this, options);
            listDialog.show(getFragmentManager(),"DIALOG_GENDER");

        } else if (v == ageButton) {

            // First step of a two-step picker: the user chooses an age range here, and
            // onItemSelected turns that range into a list of birth years shown under a second tag.
            ArrayList<String> options = new ArrayList<String>();
            options.add(getString(getResources().getIdentifier("age_range_15_", "string", getActivity().getPackageName())));
            options.add(getString(getResources().getIdentifier("age_range_15_34", "string", getActivity().getPackageName())));
            options.add(getString(getResources().getIdentifier("age_range_35_54", "string", getActivity().getPackageName())));
            options.add(getString(getResources().getIdentifier("age_range_55_", "string", getActivity().getPackageName())));

            BDListDialog listDialog = BDListDialog.newInstance(this, options);
            listDialog.show(getFragmentManager(),"DIALOG_AGE_RANGE");

        }

    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Layouts, ids, strings and dimens are all looked up by name through getIdentifier in the
        // activity's package rather than through R constants, so the names must exist in the host
        // app's resources.
        View ret =  inflater.inflate(getResources().getIdentifier("bdarenaconnector_me_registrationform_layout", "layout", getActivity().getPackageName()), container, false);

        // Any exception while styling the two header labels is caught and ignored, so the rest of
        // the form is still built if they fail.
        try {

            TextView nameTextView = (TextView)ret.findViewById(getResources().getIdentifier("nameTextView", "id", getActivity().getPackageName()));
            nameTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
            nameTextView.setTextColor((BDArenaUISettings.getUITextColor() != -1 ? BDArenaUISettings.getUITextColor() : getResources().getColor(BDArenaUISettings.getTextColorResource())));

            TextView infoTextView = (TextView)ret.findViewById(getResources().getIdentifier("infoTextView", "id", getActivity().getPackageName()));
            infoTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
            infoTextView.setTextColor((BDArenaUISettings.getUITextColor() != -1 ? BDArenaUISettings.getUITextColor() : getResources().getColor(BDArenaUISettings.getTextColorResource())));

        } catch (Exception e) {

        }

        photoContainer = (RelativeLayout)ret.findViewById(getResources().getIdentifier("photoContainer", "id", getActivity().getPackageName()));
        photoContainer.setOnClickListener(this);

        photoImage = (BDCircleImageView)ret.findViewById(getResources().getIdentifier("photoImage", "id", getActivity().getPackageName()));
        // A UI setting of -1 means unset, so the colour resource named by BDArenaUISettings is
        // used instead; every colour below follows the same rule.
        int color = BDArenaUISettings.getAvatarImageBorderColor() != -1 ? BDArenaUISettings.getAvatarImageBorderColor() : getResources().getColor(BDArenaUISettings.getAvatarImageBorderColorResource());
        photoImage.setCircleColor(color);
        photoImage.setRingSize(3);
        photoImage.enableChange();

        BDArenaPlayerData playerData = connector.getLocalPlayerData();
        // The avatar choice has three outcomes: freshly picked bytes win, then a registered
        // player's thumbnail URL if it is non-empty, and otherwise the default avatar (the custom
        // resource, or the bundled drawable when that setting is -1).
        if (lastBytesSaved == null) {

            if (connector.isLocalPlayerRegistered()) {

                if (playerData.getAvatarImageThumb().length() > 0) {

                    // The thumbnail is requested at the photo_width and photo_height dimens, each
                    // converted through BDUtils.convertDpToPixel and truncated to int.
                    photoImage.setImageUrl(playerData.getAvatarImageThumb(), (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_width", "dimen", getActivity().getPackageName())), getActivity()), (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_height", "dimen", getActivity().getPackageName())), getActivity()));

                } else {

                    int resource = (BDArenaUISettings.getDefaultAvatarImageResource() == -1 ? getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName()) : BDArenaUISettings.getDefaultAvatarImageResource());
                    photoImage.setDefaultImage(resource);

                }

            } else {

                int resource = (BDArenaUISettings.getDefaultAvatarImageResource() == -1 ? getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName()) : BDArenaUISettings.getDefaultAvatarImageResource());
                photoImage.setDefaultImage(resource);

            }

        } else {

            // When the view is recreated after a photo was picked, the retained bytes are decoded
            // again so the selection is not lost.
            int width = (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_width", "dimen", getActivity().getPackageName())), getActivity());
            int height = (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_height", "dimen", getActivity().getPackageName())), getActivity());
            photoImage.setImageFromPath(BitmapFactory.decodeByteArray(lastBytesSaved, 0, lastBytesSaved.length), width, height);

        }

        // Each text field gets the bold typeface, the field font colour and a stroke on its
        // background. This requires the layout to give every field a GradientDrawable background,
        // or the cast below throws.
        emailEditText = (EditText)ret.findViewById(getResources().getIdentifier("emailEditText", "id", getActivity().getPackageName()));
        emailEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
        int fontColor = BDArenaUISettings.getUITextFieldFontColor() != -1 ? BDArenaUISettings.getUITextFieldFontColor() : getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource());
        emailEditText.setTextColor(fontColor);
        // The stroke width comes from converting 1 with BDUtils.convertPixelsToDp, truncated to
        // int, and the stroke colour follows the same -1 fallback rule.
        color = BDArenaUISettings.getUITextFieldBorderColor() != -1 ? BDArenaUISettings.getUITextFieldBorderColor() : getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource());
        ((GradientDrawable)emailEditText.getBackground()).setStroke((int)BDUtils.convertPixelsToDp(1, getActivity()), color);

        nicknameEditText = (EditText)ret.findViewById(getResources().getIdentifier("nicknameEditText", "id", getActivity().getPackageName()));
        nicknameEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
        fontColor = BDArenaUISettings.getUITextFieldFontColor() != -1 ? BDArenaUISettings.getUITextFieldFontColor() : getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource());
        nicknameEditText.setTextColor(fontColor);
        color = BDArenaUISettings.getUITextFieldBorderColor() != -1 ? BDArenaUISettings.getUITextFieldBorderColor() : getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource());
        ((GradientDrawable)nicknameEditText.getBackground()).setStroke((int)BDUtils.convertPixelsToDp(1, getActivity()), color);

        passwordEditText = (EditText)ret.findViewById(getResources().getIdentifier("passwordEditText", "id", getActivity().getPackageName()));
        passwordEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
        fontColor = BDArenaUISettings.getUITextFieldFontColor() != -1 ? BDArenaUISettings.getUITextFieldFontColor() : getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource());
        passwordEditText.setTextColor(fontColor);
        color = BDArenaUISettings.getUITextFieldBorderColor() != -1 ? BDArenaUISettings.getUITextFieldBorderColor() : getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource());
        ((GradientDrawable)passwordEditText.getBackground()).setStroke((int)BDUtils.convertPixelsToDp(1, getActivity()), color);

        retypePasswordEditText = (EditText)ret.findViewById(getResources().getIdentifier("retypePasswordEditText", "id", getActivity().getPackageName()));
        retypePasswordEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
        fontColor = BDArenaUISettings.getUITextFieldFontColor() != -1 ? BDArenaUISettings.getUITextFieldFontColor() : getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource());
        retypePasswordEditText.setTextColor(fontColor);
        color = BDArenaUISettings.getUITextFieldBorderColor() != -1 ? BDArenaUISettings.getUITextFieldBorderColor() : getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource());
        ((GradientDrawable)retypePasswordEditText.getBackground()).setStroke((int)BDUtils.convertPixelsToDp(1, getActivity()), color);

        // The age button label reflects any birth year kept by the retained instance, so the
        // choice survives view recreation.
        ageButton = (Button)ret.findViewById(getResources().getIdentifier("ageButton", "id", getActivity().getPackageName()));
        ageButton.setTypeface(BDArenaUISettings.getBoldTypeface());
        fontColor = BDArenaUISettings.getUIButtonTextColor() != -1 ? BDArenaUISettings.getUIButtonTextColor() : getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
        ageButton.setTextColor(fontColor);
        ageButton.setOnClickListener(this);
        if (dateOfBirth == 0) {

            ageButton.setText(getString(getResources().getIdentifier("age", "string", getActivity().getPackageName())));

        } else {

            // The age shown is BDUtils.getYear() minus the birth year; for example, a year of 2020
            // and a birth year of 1990 give 30.
            int age = BDUtils.getYear() - dateOfBirth;
            ageButton.setText(getString(getResources().getIdentifier("age", "string", getActivity().getPackageName())) + ": " + age);

        }
        // Background precedence is a custom Drawable, then a resource id other than -1, then
        // tinting the layout's own background. The gender button repeats this same order further
        // down.
        if (BDArenaUISettings.getAgeButtonDrawable() != null) {

            // View.setBackground exists only from API 16 (JELLY_BEAN); older devices use the
            // deprecated setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                ageButton.setBackground(BDArenaUISettings.getAgeButtonDrawable());

            } else {

                ageButton.setBackgroundDrawable(BDArenaUISettings.getAgeButtonDrawable());

            }

        } else if (BDArenaUISettings.getAgeButtonResource() != -1) {

            ageButton.setBackgroundResource(BDArenaUISettings.getAgeButtonResource());

        } else {

            color = BDArenaUISettings.getButtonColor() != -1 ? BDArenaUISettings.getButtonColor() : getResources().getColor(BDArenaUISettings.getButtonColorResource());
            // This fallback assumes the layout's button background is a LayerDrawable whose first
            // layer is a GradientDrawable; only that layer's fill colour is changed.
            GradientDrawable backgroundDrawable = (GradientDrawable)(((LayerDrawable)ageButton.getBackground()).getDrawable(0));
            backgroundDrawable.setColor(color);

        }

        genderButton = (Button)ret.findViewById(getResources().getIdentifier("genderButton", "id", getActivity().getPackageName()));
        genderButton.setTypeface(BDArenaUISettings.getBoldTypeface());
        fontColor = BDArenaUISettings.getUIButtonTextColor() != -1 ? BDArenaUISettings.getUIButtonTextColor() : getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
        genderButton.setTextColor(fontColor);
        genderButton.setOnClickListener(this);
        // A gender already chosen on the retained instance is shown again; otherwise the undefined
        // label appears.
        if (isMale == null) {

            genderButton.setText(getString(getResources().getIdentifier("gender_undefined", "string", getActivity().getPackageName())));

        } else {

            // Passes a string resource id, so setText(int) resolves the text; the label matches
            // the one the dialog showed.
            genderButton.setText(isMale ? getResources().getIdentifier("gender_male", "string", getActivity().getPackageName()) : getResources().getIdentifier("gender_female", "string", getActivity().getPackageName()));

        }

        registerPolicyText = (TextView)ret.findViewById(getResources().getIdentifier("ad_privacy_policy", "id", getActivity().getPackageName()));
        registerPolicyText.setTypeface(BDArenaUISettings.getNormalTypeface());
        fontColor = BDArenaUISettings.getUIPrivacyPolicyTextColor() != -1 ? BDArenaUISettings.getUIPrivacyPolicyTextColor() : getResources().getColor(BDArenaUISettings.getPrivacyPolicyTextColorResource());
        registerPolicyText.setTextColor(fontColor);
        // Tapping the policy text opens the privacy URL from BDArenaSettings for the language
        // given by the "language" string resource, in whatever app handles ACTION_VIEW.
        registerPolicyText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(BDArenaSettings.getPrivacyURL(getString(getResources().getIdentifier("language", "string", getActivity().getPackageName())))));
                startActivity(i);

            }

        });

        // Gender button background
        if (BDArenaUISettings.getGenderButtonDrawable() != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                genderButton.setBackground(BDArenaUISettings.getGenderButtonDrawable());

            } else {

                genderButton.setBackgroundDrawable(BDArenaUISettings.getGenderButtonDrawable());

            }

        } else if (BDArenaUISettings.getGenderButtonResource() != -1) {

            genderButton.setBackgroundResource(BDArenaUISettings.getGenderButtonResource());

        } else {

            color = BDArenaUISettings.getButtonColor() != -1 ? BDArenaUISettings.getButtonColor() : getResources().getColor(BDArenaUISettings.getButtonColorResource());
            GradientDrawable backgroundDrawable = (GradientDrawable)(((LayerDrawable)genderButton.getBackground()).getDrawable(0));
            backgroundDrawable.setColor(color);

        }

        // A zero-length fade to alpha 0 is started first and is immediately replaced by the second
        // animation on the same views. The net effect is that the controls fade in from
        // transparent over 750 ms, and fillAfter keeps them opaque afterwards.
        Animation animation1 = new AlphaAnimation((float) 1.0, 0);
        animation1.setDuration(0);
        animation1.setFillAfter(true);
        emailEditText.startAnimation(animation1);
        nicknameEditText.startAnimation(animation1);
        passwordEditText.startAnimation(animation1);
        retypePasswordEditText.startAnimation(animation1);
        genderButton.startAnimation(animation1);
        ageButton.startAnimation(animation1);
        registerPolicyText.startAnimation(animation1);

        Animation animation2 = new AlphaAnimation((float) 0.0, 1);
        animation2.setDuration(750);
        animation2.setFillAfter(true);
        emailEditText.startAnimation(animation2);
        nicknameEditText.startAnimation(animation2);
        passwordEditText.startAnimation(animation2);
        retypePasswordEditText.startAnimation(animation2);
        genderButton.startAnimation(animation2);
        ageButton.startAnimation(animation2);
        registerPolicyText.startAnimation(animation2);

        ((BDArenaConsoleActivity)getActivity()).getLeftBTN().setVisibility(View.VISIBLE);
        ((BDArenaConsoleActivity)getActivity()).getLeftBTN().setText(getResources().getIdentifier("cancel", "string", getActivity().getPackageName()));
        ((BDArenaConsoleActivity)getActivity()).getLeftBTN().setTypeface(BDArenaUISettings.getNormalTypeface());
        ((BDArenaConsoleActivity)getActivity()).getLeftBTN().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Cancel acts like the system back key, leaving the host activity to decide what
                // back does.
                getActivity().onBackPressed();

            }

        });
        ((BDArenaConsoleActivity)getActivity()).getRightBTN().setVisibility(View.VISIBLE);
        ((BDArenaConsoleActivity)getActivity()).getRightBTN().setText(getResources().getIdentifier("save", "string", getActivity().getPackageName()));
        ((BDArenaConsoleActivity)getActivity()).getRightBTN().setTypeface(BDArenaUISettings.getNormalTypeface());
        ((BDArenaConsoleActivity)getActivity()).getRightBTN().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The form values are read at tap time and passed to validateField. That method
                // shows its own alert on failure, so nothing else happens here unless it returns
                // true.
                if (validateField(emailEditText.getText().toString(), nicknameEditText.getText().toString(), passwordEditText.getText().toString(), retypePasswordEditText.getText().toString(), isMale, dateOfBirth)) {

                    // Show privacy policy dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // The confirmation cannot be dismissed by tapping outside
                    // (setCancelable(false)), so the user must pick cancel, read more or accept.
                    // Only accept starts the registration, and read more closes the dialog without
                    // saving.
                    builder
                            .setTitle(R.string.ad_privacy_policy_title)
                            .setMessage(R.string.ad_privacy_policy_message)
                            .setNegativeButton(R.string.ad_privacy_policy_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setNeutralButton(R.string.ad_privacy_policy_more, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent i = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(BDArenaSettings.getPrivacyURL(getString(getResources().getIdentifier("language", "string", getActivity().getPackageName())))));
                                    startActivity(i);
                                }
                            })
                            .setPositiveButton(R.string.ad_privacy_policy_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Continue with registration
                                    dialog.dismiss();
                                    // The flag is set before the request so that a view recreated
                                    // mid-request shows the progress dialog again; the Observer
                                    // callbacks clear it.
                                    saveInProgress = true;
                                    BDArenaConsoleActivity.progressDialog.show();
                                    // Sends the values as they are at accept time, including the
                                    // photo bytes, which may be null. The result arrives
                                    // asynchronously through the registered Observer, not as a
                                    // return value.
                                    BDArenaConnector.getInstance().registerLocalPlayerProfileWithEmail(emailEditText.getText().toString(), passwordEditText.getText().toString(), nicknameEditText.getText().toString(), dateOfBirth, isMale, lastBytesSaved);
                                }
                            })
                            .setCancelable(false).create()
                            .show();

                }

            }

        });

        // Registration happens only on the first onCreateView of this instance and is undone only
        // in onDestroy, which pairs with the retained instance.
        if (canRegisterObserver) {
            BDArenaConnector.getInstance().registerEventsObserver(observer);
            canRegisterObserver = false;
        }

        if (saveInProgress) {
            BDArenaConsoleActivity.progressDialog.show();
        }

        // Retaining the instance keeps all fields, including saveInProgress and the picked values,
        // across activity recreation, and that is what the restore branches above rely on.
        super.setRetainInstance(true);

        // Return view
        return ret;
    }

    /**
     * The left and right toolbar buttons belong to the host activity, so they are hidden, emptied
     * and given no-op listeners here. Otherwise they would keep calling into this fragment after
     * it is gone. The observer is then unregistered so no connector events reach a destroyed
     * fragment.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        ((BDArenaConsoleActivity)getActivity()).getLeftBTN().setVisibility(View.INVISIBLE);
        ((BDArenaConsoleActivity)getActivity()).getLeftBTN().setText("");
        ((BDArenaConsoleActivity)getActivity()).getLeftBTN().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {



            }

        });
        ((BDArenaConsoleActivity)getActivity()).getRightBTN().setVisibility(View.INVISIBLE);
        ((BDArenaConsoleActivity)getActivity()).getRightBTN().setText("");
        ((BDArenaConsoleActivity)getActivity()).getRightBTN().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {



            }

        });

        BDArenaConnector.getInstance().unregisterEventsObserver(observer);

    }

    @Override
    public void onItemSelected(String tag, String value) {

        // Results from all three pickers arrive here, told apart by the tag each dialog was shown
        // with.
        if (tag.equals("DIALOG_GENDER")) {

            // Any value other than the female string counts as male, so only the exact female text
            // yields false.
            isMale = value.equals(getString(getResources().getIdentifier("gender_female", "string", getActivity().getPackageName()))) ? false : true;
            genderButton.setText(value);

        } else if (tag.equals("DIALOG_AGE_RANGE")) {

            // Each range becomes a descending list of birth years. With BDUtils.getYear() at 2020,
            // for example, the ranges give 2014 to 2006, 2005 to 1986, 1986 to 1966 and 1966 to
            // 1922. If the value matches no range, the list stays empty but the year picker is
            // still shown.
            ArrayList<String> options = new ArrayList<String>();

            // Birth years for the selected age range
            if (value.equals(getString(getResources().getIdentifier("age_range_15_", "string", getActivity().getPackageName())))) {

                // The loop bound is exclusive: i stops before getYear() - 15, so the youngest
                // range lists birth years 6 to 14 years back.
                for (int i=BDUtils.getYear() - 6;i>BDUtils.getYear() - 15;i--) {

                    options.add("" + i);

                }

            } else if (value.equals(getString(getResources().getIdentifier("age_range_15_34", "string", getActivity().getPackageName())))) {

                // Subtracting 34 and then 1 makes the exclusive bound include the year 34 years
                // back.
                for (int i=BDUtils.getYear() - 15;i>BDUtils.getYear() - 34 - 1;i--) {

                    options.add("" + i);

                }

            } else if (value.equals(getString(getResources().getIdentifier("age_range_35_54", "string", getActivity().getPackageName())))) {

                for (int i=BDUtils.getYear() - 34;i>BDUtils.getYear() - 54 - 1;i--) {

                    options.add("" + i);

                }

            } else if (value.equals(getString(getResources().getIdentifier("age_range_55_", "string", getActivity().getPackageName())))) {

                // The oldest range runs from 54 years back down to 98 years back, because the
                // bound of 99 is exclusive.
                for (int i=BDUtils.getYear() - 54;i>BDUtils.getYear() - 99;i--) {

                    options.add("" + i);

                }

            }

            // Show the birth year picker
            BDListDialog listDialog = BDListDialog.newInstance(this, options);
            // The second picker uses its own tag so that its result is parsed as a year instead of
            // being matched against the range strings again.
            listDialog.show(getFragmentManager(), "DIALOG_AGE");

        } else if (tag.equals("DIALOG_AGE")) {

            // Year options are built from integers, so Integer.valueOf parses them directly; the
            // age label uses the same subtraction as onCreateView.
            dateOfBirth = Integer.valueOf(value);
            int age = BDUtils.getYear() - dateOfBirth;
            ageButton.setText(getString(getResources().getIdentifier("age", "string", getActivity().getPackageName())) + ": " + age);

        }

    }

    /**
     * Called from outside the fragment with newly picked photo bytes. A null or non-empty array is
     * stored as is, while an empty array also resets the shown image to the default avatar, using
     * the same choice of resource as onCreateView. Because it touches photoImage and getResources,
     * the empty-array case needs the view to exist.
     */
    public void setLastBytesSaved(byte[] lastBytesSaved) {

        // An empty array resets the photo to the default avatar
        if (lastBytesSaved == null || lastBytesSaved.length != 0) {

            this.lastBytesSaved = lastBytesSaved;

        } else {

            int resource = (BDArenaUISettings.getDefaultAvatarImageResource() == -1 ? getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName()) : BDArenaUISettings.getDefaultAvatarImageResource());
            photoImage.setDefaultImage(resource);
            // The empty array is kept rather than replaced with null, so the registration call
            // receives an empty array.
            this.lastBytesSaved = lastBytesSaved;

        }

    }

    /**
     * Checks run in a fixed order and only the first failure is reported, through the host
     * activity's alert. For example, a five-character password passes the emptiness checks and
     * fails the under-6 check. The parameters shadow the fields of the same names, and callers
     * pass the field values.
     */
    public boolean validateField(String email, String nickname, String password, String retypePassword, Boolean isMale, int dateOfBirth) {

        // An empty email is rejected before BDUtils.isEmailValid is called.
        if (email.length() == 0 || !BDUtils.isEmailValid(email)) {

            ((BDArenaConsoleActivity)getActivity()).showAlertDialog(getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), getString(getResources().getIdentifier("email_invalid", "string", getActivity().getPackageName())));

        } else if (nickname.length() == 0) {

            ((BDArenaConsoleActivity)getActivity()).showAlertDialog(getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), getString(getResources().getIdentifier("nickname_missing", "string", getActivity().getPackageName())));

        } else if (password.length() == 0) {

            ((BDArenaConsoleActivity)getActivity()).showAlertDialog(getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), getString(getResources().getIdentifier("password_missing", "string", getActivity().getPackageName())));

        } else if (password.length() < 6) {

            ((BDArenaConsoleActivity)getActivity()).showAlertDialog(getString(getResources().getIdentifier("password_too_short_title", "string", getActivity().getPackageName())), getString(getResources().getIdentifier("password_too_short_message", "string", getActivity().getPackageName())));

        } else if (!password.equals(retypePassword)) {

            ((BDArenaConsoleActivity)getActivity()).showAlertDialog(getString(getResources().getIdentifier("password_match", "string", getActivity().getPackageName())), "");

        } else if (isMale == null) {

            ((BDArenaConsoleActivity) getActivity()).showAlertDialog(getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), getString(getResources().getIdentifier("select_gender", "string", getActivity().getPackageName())));

        } else if (dateOfBirth > 0) {

            // Success is reached only by passing every earlier check and having a birth year above
            // 0; every other path shows an alert and falls through to return false.
            return true;

        } else {

            ((BDArenaConsoleActivity) getActivity()).showAlertDialog(getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), getString(getResources().getIdentifier("select_age", "string", getActivity().getPackageName())));

        }

        return false;

    }

    /**
     * Receives connector events for the registration request sent from the save dialog. Both
     * callbacks clear saveInProgress and dismiss the shared progress dialog before acting, so the
     * UI is unblocked whatever the outcome.
     */
    private class Observer extends BDArenaConnectorAdapter {

        @Override
        public void arenaConnectorRegisterProfileFailedForLocalPlayerWithError(BDArenaError error) {

            int errorCode = error.getCode();

            saveInProgress = false;
            BDArenaConsoleActivity.progressDialog.dismiss();
            // Error codes map to messages: -1009 to the connection message, 400 to missing
            // parameters, 401 to player not found, 402 to already registered, 403 to nickname in
            // use and 404 to email in use. Any other code gets the internal-error message.
            String description = (errorCode == -1009 ? getString(getResources().getIdentifier("error_description_connection_error", "string", getActivity().getPackageName())) : (errorCode == 400 ?  getString(getResources().getIdentifier("error_description_missing_parameters_in_request", "string", getActivity().getPackageName())) : (errorCode == 401 ?  getString(getResources().getIdentifier("error_description_player_not_found", "string", getActivity().getPackageName())) : (errorCode == 402 ?  getString(getResources().getIdentifier("error_description_player_already_registered", "string", getActivity().getPackageName())) : (errorCode == 403 ?  getString(getResources().getIdentifier("error_description_nickname_already_in_use", "string", getActivity().getPackageName())) : (errorCode == 404 ?  getString(getResources().getIdentifier("error_description_email_already_in_use", "string", getActivity().getPackageName())) : getString(getResources().getIdentifier("error_description_internal", "string", getActivity().getPackageName()))))))));
            ((BDArenaConsoleActivity)getActivity()).showAlertDialog(getString(getResources().getIdentifier("alert_register_error_title", "string", getActivity().getPackageName())), description);

        }

        @Override
        public void arenaConnectorRegisterProfileSuccessForLocalPlayerWithData(BDArenaPlayerData playerData) {

            saveInProgress = false;
            BDArenaConsoleActivity.progressDialog.dismiss();
            // On success the fragment leaves through the activity's back handling, the same path
            // the cancel button uses, so onDestroy then resets the toolbar buttons.
            getActivity().onBackPressed();

        }

    }

}
