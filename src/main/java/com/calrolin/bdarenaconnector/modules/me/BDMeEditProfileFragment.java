/*
 * Lets the local player edit the profile held by BDArenaConnector (nickname, password, birth year,
 * gender and avatar bytes) and delete the account, styling its controls from BDArenaUISettings
 * with resource fallbacks. onCreateView fills the form from the connector's local player data or
 * from values already kept in fields, takes over the host activity's left and right bar buttons,
 * and registers an inner observer once; onActivityCreated then attaches click listeners to the
 * buttons. Save and delete requests go to the connector behind the activity's shared static
 * progress dialog, and the observer callbacks dismiss it and either leave the screen or show an
 * error alert. Because the instance is retained, these fields outlive view recreation and carry
 * unsaved choices across it.
 */
package com.calrolin.bdarenaconnector.modules.me;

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
import com.calrolin.bdarenaconnector.ui.animation.BDAnimationManager;
import com.calrolin.bdarenaconnector.ui.dialog.BDListDialog;
import com.calrolin.bdarenaconnector.ui.dialog.BDOldPasswordDialog;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.util.ArrayList;

/**
 * Acts as the click listener for its own buttons, as the result listener for the gender, age-range
 * and birth-year list dialogs (told apart by tag string), and as the listener for the old-password
 * dialog that sits in front of password changes.
 */
public class BDMeEditProfileFragment extends Fragment implements View.OnClickListener, BDListDialog.BDListDialogListener, BDOldPasswordDialog.BDOldPasswordDialogListener {


    private RelativeLayout photoContainer;
    private BDCircleImageView photoImage;
    private EditText nicknameEditText;
    private EditText passwordEditText;
    private EditText retypePasswordEditText;
    private Button changePasswordButton;
    private Button ageButton;
    private Button genderButton;
    private Button deleteAccountButton;

    /**
     * Avatar bytes picked for upload; null means no new photo, and a non-null empty array makes
     * setLastBytesSaved show the default avatar. Passed unchanged as the image argument of every
     * profile update.
     */
    private byte[] lastBytesSaved = null;

    /**
     * Gender chosen on the form; null until onCreateView first copies it from the player data,
     * after which it keeps the user's choice across view recreation.
     */
    private Boolean isMale = null;
    /**
     * Guards observer registration so the retained instance registers only once even though
     * onCreateView runs again for every new view; onDestroy unregisters it.
     */
    private Boolean canRegisterObserver = true;
    /**
     * True from the moment a save or delete request is sent from the click handlers until an
     * observer callback answers it, so a view rebuilt in between shows the progress dialog again.
     */
    private Boolean saveInProgress = false;

    /**
     * Holds a birth year, not an age; 0 means not yet loaded from the player data. Sent as the
     * date-of-birth argument of profile updates.
     */
    private int dateOfBirth = 0;

    /**
     * Singleton captured at construction and used to read local player data and registration
     * state; other calls in this class fetch the instance again.
     */
    private BDArenaConnector connector = BDArenaConnector.getInstance();
    /**
     * One observer object is kept so the same instance can be unregistered in onDestroy.
     */
    private BDArenaConnectorAdapter observer = new Observer();

    /**
     * Receives the connector's profile-update and account-delete results. Each callback first
     * clears saveInProgress and dismisses the shared progress dialog, so the screen is not left
     * blocked; all of them call getActivity() without a null check.
     */
    private class Observer extends BDArenaConnectorAdapter {

        @Override
        public void arenaConnectorUpdateProfileSuccessForLocalPlayerWithData(BDArenaPlayerData localPlayerData) {
            saveInProgress = false;
            BDArenaConsoleActivity.progressDialog.dismiss();
            // Going back through the activity pops this screen after a successful save.
            getActivity().onBackPressed();
        }

        /**
         * On failure the form stays open with the user's entries untouched, so they can correct
         * them and save again.
         */
        @Override
        public void arenaConnectorUpdateProfileFailedForLocalPlayerWithError(BDArenaError error) {
            saveInProgress = false;
            BDArenaConsoleActivity.progressDialog.dismiss();
            String message;
            // Maps the server code to a message looked up by resource name; for example code 403
            // gives the nickname-already-in-use text, -1009 the connection-error text, and any
            // code not listed falls to the internal-error text.
            switch (error.getCode()) {
                case 400:
                    message = getString(getResources().getIdentifier("error_description_missing_parameters_in_request", "string", getActivity().getPackageName()));
                    break;
                case 411:
                    message = getString(getResources().getIdentifier("error_description_player_not_registered_yet", "string", getActivity().getPackageName()));
                    break;
                case 401:
                    message = getString(getResources().getIdentifier("error_description_player_not_found", "string", getActivity().getPackageName()));
                    break;
                case 402:
                    message = getString(getResources().getIdentifier("error_description_player_already_registered", "string", getActivity().getPackageName()));
                    break;
                case 403:
                    message = getString(getResources().getIdentifier("error_description_nickname_already_in_use", "string", getActivity().getPackageName()));
                    break;
                case 404:
                    message = getString(getResources().getIdentifier("error_description_email_already_in_use", "string", getActivity().getPackageName()));
                    break;
                case 405:
                    message = getString(getResources().getIdentifier("error_description_old_password_missing", "string", getActivity().getPackageName()));
                    break;
                case 406:
                    message = getString(getResources().getIdentifier("error_description_old_password_wrong", "string", getActivity().getPackageName()));
                    break;
                case -1009:
                    message = getString(getResources().getIdentifier("error_description_connection_error", "string", getActivity().getPackageName()));
                    break;
                default:
                    message = getString(getResources().getIdentifier("error_description_internal", "string", getActivity().getPackageName()));
                    break;
            }
            // The title is update-specific; the message comes from the mapping above, and the host
            // activity shows both in one alert.
            String title = getString(getResources().getIdentifier("alert_update_error_title", "string", getActivity().getPackageName()));
            ((BDArenaConsoleActivity) getActivity()).showAlertDialog(title,message);
        }

        @Override
        public void arenaConnectorDeleteAccountSuccess() {
            saveInProgress = false;
            BDArenaConsoleActivity.progressDialog.dismiss();
            // Pops this screen first, then shows the delete-success alert through the same
            // activity.
            getActivity().onBackPressed();
            ((BDArenaConsoleActivity) getActivity()).showAlertDialog(getString(R.string.alert_delete_account_success), getString(R.string.alert_delete_account_success_message));
        }

        @Override
        public void arenaConnectorDeleteAccountFailedForLocalPlayerWithError(BDArenaError error) {
            saveInProgress = false;
            BDArenaConsoleActivity.progressDialog.dismiss();
            String message;
            // Same code-to-message table as the update failure; only the alert title below
            // differs, so a code added to one table belongs in the other too.
            switch (error.getCode()) {
                case 400:
                    message = getString(getResources().getIdentifier("error_description_missing_parameters_in_request", "string", getActivity().getPackageName()));
                    break;
                case 411:
                    message = getString(getResources().getIdentifier("error_description_player_not_registered_yet", "string", getActivity().getPackageName()));
                    break;
                case 401:
                    message = getString(getResources().getIdentifier("error_description_player_not_found", "string", getActivity().getPackageName()));
                    break;
                case 402:
                    message = getString(getResources().getIdentifier("error_description_player_already_registered", "string", getActivity().getPackageName()));
                    break;
                case 403:
                    message = getString(getResources().getIdentifier("error_description_nickname_already_in_use", "string", getActivity().getPackageName()));
                    break;
                case 404:
                    message = getString(getResources().getIdentifier("error_description_email_already_in_use", "string", getActivity().getPackageName()));
                    break;
                case 405:
                    message = getString(getResources().getIdentifier("error_description_old_password_missing", "string", getActivity().getPackageName()));
                    break;
                case 406:
                    message = getString(getResources().getIdentifier("error_description_old_password_wrong", "string", getActivity().getPackageName()));
                    break;
                case -1009:
                    message = getString(getResources().getIdentifier("error_description_connection_error", "string", getActivity().getPackageName()));
                    break;
                default:
                    message = getString(getResources().getIdentifier("error_description_internal", "string", getActivity().getPackageName()));
                    break;
            }
            String title = getString(getResources().getIdentifier("alert_delete_account_error_title", "string", getActivity().getPackageName()));
            ((BDArenaConsoleActivity) getActivity()).showAlertDialog(title,message);
        }
    }

    /**
     * Gives outside code the avatar bytes pending upload, null when none were chosen.
     */
    public byte[] getLastBytesSaved() {
        return lastBytesSaved;
    }

    /**
     * Exposes the avatar view so outside code can show a newly picked image in it.
     */
    public BDCircleImageView getPhotoImage() {
        return photoImage;
    }

    /**
     * Runs after onCreateView, so the four button fields are already assigned when their listeners
     * are set; this relies on that lifecycle order. The photo area gets its listener in
     * onCreateView instead.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        changePasswordButton.setOnClickListener(this);
        ageButton.setOnClickListener(this);
        genderButton.setOnClickListener(this);
        deleteAccountButton.setOnClickListener(this);
    }

    /**
     * Each view reaches one branch. The photo area only asks the host activity to pick an image;
     * the buttons reveal the password fields, open a list dialog or confirm account deletion.
     */
    @Override
    public void onClick(View v) {

        // Change Profile Picture
        if (v == photoContainer) {
            ((BDArenaConsoleActivity) getActivity()).chooseImage();
        }

        // Change password
        if (v == changePasswordButton) {
            // Animates the button's alpha with the false flag and both password fields with the
            // true flag, each over 1000 ms; a non-empty password field later sends the save
            // through the old-password dialog.
            BDAnimationManager.doAlphaAnimation(changePasswordButton, 1000, false);
            BDAnimationManager.doAlphaAnimation(passwordEditText, 1000, true);
            BDAnimationManager.doAlphaAnimation(retypePasswordEditText, 1000, true);

        } else if (v == genderButton) {
            // Male is listed first and female second; onItemSelected treats any item other than
            // the female text as male.
            ArrayList<String> gender = new ArrayList<>();
            gender.add(getString(getResources().getIdentifier("gender_male", "string", getActivity().getPackageName())));
            gender.add(getString(getResources().getIdentifier("gender_female", "string", getActivity().getPackageName())));
            BDListDialog.newInstance(this, gender).show(getFragmentManager(), "DIALOG_GENDER");
        } else if (v == ageButton) {
            // First step of the age choice: the user picks a range here, and onItemSelected
            // answers with a second list of birth years for that range, routed by the tag strings.
            ArrayList<String> dateOfBirth = new ArrayList<>();
            dateOfBirth.add(getString(getResources().getIdentifier("age_range_15_", "string", getActivity().getPackageName())));
            dateOfBirth.add(getString(getResources().getIdentifier("age_range_15_34", "string", getActivity().getPackageName())));
            dateOfBirth.add(getString(getResources().getIdentifier("age_range_35_54", "string", getActivity().getPackageName())));
            dateOfBirth.add(getString(getResources().getIdentifier("age_range_55_", "string", getActivity().getPackageName())));
            BDListDialog.newInstance(this, dateOfBirth).show(getFragmentManager(), "DIALOG_AGE_RANGE");
        } else if (v == deleteAccountButton) {
            // The confirmation is not cancelable, so only its two buttons close it, and only the
            // positive one starts the delete.
            new android.app.AlertDialog.Builder(getContext())
                    .setTitle(R.string.ad_delete_account_title)
                    .setMessage(R.string.ad_delete_account_message)
                    .setCancelable(false)
                    .setNegativeButton(R.string.ad_delete_account_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.ad_delete_account_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Set before the request so a view recreated while waiting shows the
                            // progress dialog again; the delete callbacks in Observer clear it.
                            saveInProgress = true;
                            BDArenaConsoleActivity.progressDialog.show();
                            BDArenaConnector.getInstance().deleteAccount();
                        }
                    })
                    .create().show();
        }

    }


    /**
     * Builds the form from a layout and resources looked up by name in the host package. Fields
     * still at their sentinel (isMale null, dateOfBirth 0, lastBytesSaved null) are loaded from
     * the player data, while set ones keep the user's unsaved choices; this matters because the
     * retained instance reruns this method for every new view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int identifier;

        // getIdentifier returns 0 for a name that does not exist, and inflating or reading
        // resource 0 throws, so every looked-up name must exist in the host package.
        View root = inflater.inflate(getResources().getIdentifier("bdarenaconnector_me_editform_layout", "layout", getActivity().getPackageName()), container, false);
        BDArenaPlayerData playerData = BDArenaConnector.getInstance().getLocalPlayerData();

        // Styling of these two labels is optional: any exception, such as one from a missing view,
        // is swallowed and the form continues.
        try {
            TextView nameTextView = (TextView) root.findViewById(getResources().getIdentifier("nameTextView", "id", getActivity().getPackageName()));
            nameTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
            // A value of -1 from BDArenaUISettings means no color was set in code, so the resource
            // color is used; the same pattern recurs for the other colors below.
            nameTextView.setTextColor((BDArenaUISettings.getUITextColor() != -1) ? BDArenaUISettings.getUITextColor() : getResources().getColor(BDArenaUISettings.getTextColorResource()));

            TextView infoTextView = (TextView) root.findViewById(getResources().getIdentifier("infoTextView", "id", getActivity().getPackageName()));
            infoTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
            infoTextView.setTextColor((BDArenaUISettings.getUITextColor() != -1) ? BDArenaUISettings.getUITextColor() : getResources().getColor(BDArenaUISettings.getTextColorResource()));

        } catch (Exception e) {
        }

        // The photo area is wired here rather than in onActivityCreated; its click opens the
        // host's image chooser.
        photoContainer = (RelativeLayout) root.findViewById(getResources().getIdentifier("photoContainer", "id", getActivity().getPackageName()));
        photoContainer.setOnClickListener(this);

        photoImage = (BDCircleImageView) root.findViewById(getResources().getIdentifier("photoImage", "id", getActivity().getPackageName()));
        int circleColor = (BDArenaUISettings.getAvatarImageBorderColor() != -1) ? BDArenaUISettings.getAvatarImageBorderColor() : getResources().getColor(BDArenaUISettings.getAvatarImageBorderColorResource());
        photoImage.setCircleColor(circleColor);
        photoImage.setRingSize(3);
        photoImage.enableChange();

        BDArenaPlayerData localPlayer = connector.getLocalPlayerData();

        // Pending bytes take priority so a picked photo survives view recreation; without them the
        // avatar comes from the server thumbnail when the player is registered and has one,
        // otherwise from the default image.
        if (lastBytesSaved == null) {
            int defaultAvatar;
            if (connector.isLocalPlayerRegistered()) {
                if (localPlayer.getAvatarImageThumb().length() > 0) {
                    photoImage.setImageUrl(localPlayer.getAvatarImageThumb(), (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_width", "dimen", getActivity().getPackageName())), getActivity()), (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_height", "dimen", getActivity().getPackageName())), getActivity()));

                } else {

                    // A custom default avatar resource from BDArenaUISettings wins over the
                    // bundled drawable whenever it is not -1.
                    defaultAvatar = (BDArenaUISettings.getDefaultAvatarImageResource() == -1) ? getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName()) : BDArenaUISettings.getDefaultAvatarImageResource();
                    photoImage.setDefaultImage(defaultAvatar);
                }
            } else {
                defaultAvatar = (BDArenaUISettings.getDefaultAvatarImageResource() == -1) ? getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName()) : BDArenaUISettings.getDefaultAvatarImageResource();
                photoImage.setDefaultImage(defaultAvatar);
            }
        } else {
            // Target size comes from the photo_width and photo_height dimensions passed through
            // BDUtils.convertDpToPixel, the same values used for the thumbnail URL above.
            int avatarWidth = (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_width", "dimen", getActivity().getPackageName())), getActivity());
            int avatarHeight = (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_height", "dimen", getActivity().getPackageName())), getActivity());

            // Decodes the whole pending array into a bitmap each time the view is built.
            photoImage.setImageFromPath(BitmapFactory.decodeByteArray(lastBytesSaved, 0, lastBytesSaved.length), avatarWidth, avatarHeight);
        }

        nicknameEditText = (EditText) root.findViewById(getResources().getIdentifier("nicknameEditText", "id", getActivity().getPackageName()));
        nicknameEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
        int color = (BDArenaUISettings.getUITextFieldFontColor() != -1) ? BDArenaUISettings.getUITextFieldFontColor() : getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource());
        nicknameEditText.setTextColor(color);
        int borderColor = (BDArenaUISettings.getUITextFieldBorderColor() != -1) ? BDArenaUISettings.getUITextFieldBorderColor() : getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource());
        ((GradientDrawable) nicknameEditText.getBackground()).setStroke((int) BDUtils.convertPixelsToDp(1, getActivity()), borderColor);
        // Prefilled from the stored player data; the two password fields start empty, which keeps
        // the save path free of a password change by default.
        nicknameEditText.setText(playerData.getNickname());

        passwordEditText = (EditText) root.findViewById(getResources().getIdentifier("passwordEditText", "id", getActivity().getPackageName()));
        passwordEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
        color = (BDArenaUISettings.getUITextFieldFontColor() != -1) ? BDArenaUISettings.getUITextFieldFontColor() : getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource());
        passwordEditText.setTextColor(color);
        borderColor = (BDArenaUISettings.getUITextFieldBorderColor() != -1) ? BDArenaUISettings.getUITextFieldBorderColor() : getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource());
        ((GradientDrawable) passwordEditText.getBackground()).setStroke((int) BDUtils.convertPixelsToDp(1, getActivity()), borderColor);

        retypePasswordEditText = (EditText) root.findViewById(getResources().getIdentifier("retypePasswordEditText", "id", getActivity().getPackageName()));
        retypePasswordEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
        color = (BDArenaUISettings.getUITextFieldFontColor() != -1) ? BDArenaUISettings.getUITextFieldFontColor() : getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource());
        retypePasswordEditText.setTextColor(color);
        borderColor = (BDArenaUISettings.getUITextFieldBorderColor() != -1) ? BDArenaUISettings.getUITextFieldBorderColor() :  getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource());
        ((GradientDrawable) retypePasswordEditText.getBackground()).setStroke((int) BDUtils.convertPixelsToDp(1, getActivity()), borderColor);

        changePasswordButton = (Button) root.findViewById(getResources().getIdentifier("changePasswordButton", "id", getActivity().getPackageName()));
        changePasswordButton.setTypeface(BDArenaUISettings.getBoldTypeface());
        color = (BDArenaUISettings.getUIButtonTextColor() != -1) ? BDArenaUISettings.getUIButtonTextColor() : getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
        changePasswordButton.setTextColor(color);

        // Background priority: a Drawable from BDArenaUISettings, then its resource id when not
        // -1, else the layout background is tinted. setBackground exists only from Jelly Bean on,
        // so older versions use setBackgroundDrawable.
        if (BDArenaUISettings.getPasswordEditChangeButtonDrawable() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                changePasswordButton.setBackground(BDArenaUISettings.getPasswordEditChangeButtonDrawable());
            } else {
                changePasswordButton.setBackgroundDrawable(BDArenaUISettings.getPasswordEditChangeButtonDrawable());
            }
        } else if (BDArenaUISettings.getPasswordEditChangeButtonResource() != -1) {
            changePasswordButton.setBackgroundResource(BDArenaUISettings.getPasswordEditChangeButtonResource());
        } else {
            // Tinting casts the layout background to a LayerDrawable whose layer 0 is a
            // GradientDrawable; a layout with any other background would throw ClassCastException
            // here.
            color = (BDArenaUISettings.getButtonColor() != -1) ? BDArenaUISettings.getButtonColor() : getResources().getColor(BDArenaUISettings.getButtonColorResource());
            ((GradientDrawable) ((LayerDrawable) changePasswordButton.getBackground()).getDrawable(0)).setColor(color);
        }

        // The delete button's background always takes delete_color, not the configurable button
        // color used by the other buttons.
        deleteAccountButton = (Button) root.findViewById(getResources().getIdentifier("ad_delete_account_button", "id", getActivity().getPackageName()));
        deleteAccountButton.setTypeface(BDArenaUISettings.getBoldTypeface());
        color = (BDArenaUISettings.getUIButtonTextColor() != -1) ? BDArenaUISettings.getUIButtonTextColor() : getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
        deleteAccountButton.setTextColor(color);
        ((GradientDrawable) ((LayerDrawable) deleteAccountButton.getBackground()).getDrawable(0)).setColor(getResources().getColor(R.color.delete_color));

        ageButton = (Button) root.findViewById(getResources().getIdentifier("ageButton", "id", getActivity().getPackageName()));
        ageButton.setTypeface(BDArenaUISettings.getBoldTypeface());
        color = (BDArenaUISettings.getUIButtonTextColor() != -1) ? BDArenaUISettings.getUIButtonTextColor() : getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
        ageButton.setTextColor(color);

        // dateOfBirth 0 marks the first load: copy the stored birth year and show the age the
        // player data reports. Otherwise the age is recomputed from the kept birth year, e.g.
        // birth year Y-20 in current year Y shows 20.
        if (dateOfBirth == 0) {
            dateOfBirth = playerData.getDateOfBirth();
            identifier = getResources().getIdentifier("age", "string", getActivity().getPackageName());
            ageButton.setText(getActivity().getString(identifier) + ": " + playerData.getAge());
        } else {
            //Update age accordingly.
            int year = BDUtils.getYear();
            int age = year - dateOfBirth;
            identifier = getResources().getIdentifier("age", "string", getActivity().getPackageName());
            ageButton.setText(getActivity().getString(identifier) + ": " + age);
        }

        if (BDArenaUISettings.getAgeButtonDrawable() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ageButton.setBackground(BDArenaUISettings.getAgeButtonDrawable());
            } else {
                ageButton.setBackgroundDrawable(BDArenaUISettings.getAgeButtonDrawable());
            }
        } else if (BDArenaUISettings.getAgeButtonResource() != -1) {
            ageButton.setBackgroundResource(BDArenaUISettings.getAgeButtonResource());
        } else {
            color = (BDArenaUISettings.getButtonColor() != -1) ? BDArenaUISettings.getButtonColor() : getResources().getColor(BDArenaUISettings.getButtonColorResource());
            ((GradientDrawable) ((LayerDrawable) ageButton.getBackground()).getDrawable(0)).setColor(color);
        }

        genderButton = (Button) root.findViewById(getResources().getIdentifier("genderButton", "id", getActivity().getPackageName()));
        genderButton.setTypeface(BDArenaUISettings.getBoldTypeface());
        color = (BDArenaUISettings.getUIButtonTextColor() != -1) ? BDArenaUISettings.getUIButtonTextColor() : getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
        genderButton.setTextColor(color);

        // Same first-load rule as the age: null copies the stored gender, otherwise the kept
        // choice is shown.
        if (isMale == null) {
            isMale = playerData.isMale();
            identifier = (playerData.isMale()) ? getResources().getIdentifier("gender_male", "string", getActivity().getPackageName()) : getResources().getIdentifier("gender_female", "string", getActivity().getPackageName());
            genderButton.setText(getActivity().getString(identifier));
        } else {
            identifier = (isMale) ? getResources().getIdentifier("gender_male", "string", getActivity().getPackageName()) : getResources().getIdentifier("gender_female", "string", getActivity().getPackageName());
            // Passes the resource id through TextView's setText(int) overload rather than
            // resolving the string first as the branch above does.
            genderButton.setText(identifier);
        }

        if (BDArenaUISettings.getGenderButtonDrawable() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                genderButton.setBackground(BDArenaUISettings.getGenderButtonDrawable());
            } else {
                genderButton.setBackgroundDrawable(BDArenaUISettings.getGenderButtonDrawable());
            }
        } else if (BDArenaUISettings.getGenderButtonResource() != -1) {
            genderButton.setBackgroundResource(BDArenaUISettings.getGenderButtonResource());
        } else {
            color = (BDArenaUISettings.getButtonColor() != -1) ? BDArenaUISettings.getButtonColor() : getResources().getColor(BDArenaUISettings.getButtonColorResource());
            ((GradientDrawable) ((LayerDrawable) genderButton.getBackground()).getDrawable(0)).setColor(color);
        }

        // The privacy link opens, in a viewing activity, the URL that BDArenaSettings builds from
        // the language string resource.
        TextView privacyPolicy = (TextView) root.findViewById(getResources().getIdentifier("ad_privacy_policy", "id", getActivity().getPackageName()));
        privacyPolicy.setTypeface(BDArenaUISettings.getNormalTypeface());
        color = (BDArenaUISettings.getUIPrivacyPolicyTextColor() != -1) ? BDArenaUISettings.getUIPrivacyPolicyTextColor() : getResources().getColor(BDArenaUISettings.getPrivacyPolicyTextColorResource());
        privacyPolicy.setTextColor(color);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(BDArenaSettings.getPrivacyURL(getString(getResources().getIdentifier("language", "string", getActivity().getPackageName())))));
                startActivity(i);
            }
        });

        // Makes the four views fully transparent at once; the fade-in started next replaces it and
        // brings them to full opacity over 750 ms, with fillAfter holding the final alpha. One
        // Animation object is shared by all four views.
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(0);
        animation.setFillAfter(true);
        nicknameEditText.startAnimation(animation);
        changePasswordButton.startAnimation(animation);
        genderButton.startAnimation(animation);
        ageButton.startAnimation(animation);

        animation = new AlphaAnimation(0, 1);
        animation.setDuration(750);
        animation.setFillAfter(true);
        nicknameEditText.startAnimation(animation);
        changePasswordButton.startAnimation(animation);
        genderButton.startAnimation(animation);
        ageButton.startAnimation(animation);

        ((BDArenaConsoleActivity) getActivity()).getLeftBTN().setVisibility(View.VISIBLE);
        // Turns the host activity's shared left bar button into Cancel for this screen; onDestroy
        // resets it.
        identifier = getResources().getIdentifier("cancel", "string", getActivity().getPackageName());
        ((BDArenaConsoleActivity) getActivity()).getLeftBTN().setText(getResources().getString(identifier));
        ((BDArenaConsoleActivity) getActivity()).getLeftBTN().setTypeface(BDArenaUISettings.getNormalTypeface());
        ((BDArenaConsoleActivity) getActivity()).getLeftBTN().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        ((BDArenaConsoleActivity) getActivity()).getRightBTN().setVisibility(View.VISIBLE);
        // The right bar button becomes Save. Invalid input shows an alert and sends nothing; with
        // a new password the old-password dialog is shown and onPasswordInsert sends the update,
        // otherwise the update goes out here with null new and old passwords.
        identifier = getResources().getIdentifier("save", "string", getActivity().getPackageName());
        ((BDArenaConsoleActivity) getActivity()).getRightBTN().setText(getResources().getString(identifier));
        ((BDArenaConsoleActivity) getActivity()).getRightBTN().setTypeface(BDArenaUISettings.getNormalTypeface());
        ((BDArenaConsoleActivity) getActivity()).getRightBTN().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //VALIDAR CAMPOS
                if (validateField(nicknameEditText.getText().toString(), passwordEditText.getText().toString(), retypePasswordEditText.getText().toString())) {
                    //test if password needs to be updated;
                    if (passwordEditText.getText().toString().length() > 0) {
                        BDOldPasswordDialog.newInstance(BDMeEditProfileFragment.this).show(getFragmentManager(), "DIALOG_PASSWORD");
                    } else {
                        saveInProgress = true;
                        BDArenaConsoleActivity.progressDialog.show();
                        // Arguments in order: nickname, new password, old password, birth year,
                        // gender, pending avatar bytes.
                        BDArenaConnector.getInstance().updateLocalPlayerProfileWithNickname(nicknameEditText.getText().toString(), null, null, dateOfBirth, isMale, lastBytesSaved);
                    }
                }
            }
        });

        // Later runs of onCreateView for the retained instance skip this, so the observer is never
        // registered twice.
        if (canRegisterObserver) {
            BDArenaConnector.getInstance().registerEventsObserver(observer);
            canRegisterObserver = false;
        }

        // Restores the progress dialog for a request still waiting for its callback when the view
        // is rebuilt.
        if (saveInProgress) {
            BDArenaConsoleActivity.progressDialog.show();
        }

        // Keeps this instance, and with it the form state held in fields, across activity
        // recreation; onCreate and onDestroy are then skipped for that recreation while
        // onCreateView runs again.
        this.setRetainInstance(true);

        return root;
    }

    /**
     * Hides the shared bar buttons, clears their text and gives them no-op listeners so later
     * clicks do not reach this fragment, then unregisters the observer. With a retained instance
     * this runs only when the fragment is really removed.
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


    /**
     * Receives choices from the list dialogs, told apart by the tag each was shown with.
     */
    @Override
    public void onItemSelected(String code, String item) {
        if (code.equals("DIALOG_GENDER")) {
            // Only the female text gives false; any other item counts as male.
            isMale = (item.equals(getString(getResources().getIdentifier("gender_female", "string", getActivity().getPackageName())))) ? false : true;
            genderButton.setText(item);

        } else if (code.equals("DIALOG_AGE_RANGE")) {
            // Builds the birth-year list for the chosen range, newest first, from current year Y:
            // under 15 gives Y-6 down to Y-14, 15 to 34 gives Y-15 to Y-34, 35 to 54 gives Y-34 to
            // Y-54, and 55 up gives Y-54 to Y-98. An item matching no range leaves the list empty,
            // and it is still shown.
            ArrayList<String> age = new ArrayList<>();
            if (item.equals(getString(getResources().getIdentifier("age_range_15_", "string", getActivity().getPackageName())))) {
                for (int i = BDUtils.getYear() - 6; i > BDUtils.getYear() - 15; i--) {
                    age.add(""+i);
                }
            } else if (item.equals(getString(getResources().getIdentifier("age_range_15_34", "string", getActivity().getPackageName())))) {
                for (int i = BDUtils.getYear() - 15; i > BDUtils.getYear() - 34 - 1; i--) {
                    age.add(""+i);
                }
            } else if (item.equals(getString(getResources().getIdentifier("age_range_35_54", "string", getActivity().getPackageName())))) {
                for (int i = BDUtils.getYear() - 34; i > BDUtils.getYear() - 54 - 1; i--) {
                    age.add(""+i);
                }
            } else if (item.equals(getString(getResources().getIdentifier("age_range_55_", "string", getActivity().getPackageName())))) {
                for (int i = BDUtils.getYear() - 54; i > BDUtils.getYear() - 99; i--) {
                    age.add(""+i);
                }
            }
            BDListDialog.newInstance(this, age).show(getFragmentManager(), "DIALOG_AGE");

        } else if (code.equals("DIALOG_AGE")) {
            // The item is a year string from the list above; the age shown is current year minus
            // that year, e.g. picking Y-20 shows 20.
            dateOfBirth = Integer.valueOf(item);
            int year = BDUtils.getYear();
            int age = year - dateOfBirth;
            int identifier = getResources().getIdentifier("age", "string", getActivity().getPackageName());
            ageButton.setText(getActivity().getString(identifier) +  ": " + age);
        }
    }

    /**
     * Called by the old-password dialog with what the user typed; sends nickname, new password and
     * old password together with the kept birth year, gender and avatar bytes.
     */
    @Override
    public void onPasswordInsert(String oldPassword) {
        BDArenaConsoleActivity.progressDialog.show();
        BDArenaConnector.getInstance().updateLocalPlayerProfileWithNickname(nicknameEditText.getText().toString(), passwordEditText.getText().toString(), oldPassword, dateOfBirth, isMale, lastBytesSaved);
    }

    /**
     * Stores the picked avatar bytes for the next save. A non-null empty array also switches the
     * view to the default avatar at once, so photoImage must already be assigned in that case;
     * null or a non-empty array is only stored.
     */
    public void setLastBytesSaved(byte[] lastBytesSaved) {
        int defaultAvatar;
        if ((lastBytesSaved != null) && (lastBytesSaved.length == 0)) {
            defaultAvatar = (BDArenaUISettings.getDefaultAvatarImageResource() != -1) ? BDArenaUISettings.getDefaultAvatarImageResource() : getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
            photoImage.setDefaultImage(defaultAvatar);
        }
        this.lastBytesSaved = lastBytesSaved;
    }

    /**
     * Returns true when the input may be saved, otherwise shows an invalid-information alert and
     * returns false. With a password entered, only its match with the retyped text is checked and
     * the nickname is not; e.g. abc against abd fails with password_match.
     */
    public boolean validateField(String nickname, String password, String retypePassword) {
        String message;
        if (password.length() > 0) {
            if (password.equals(retypePassword)) {
                return true;
            }
            message = getActivity().getString(getResources().getIdentifier("password_match", "string", getActivity().getPackageName()));
            ((BDArenaConsoleActivity) getActivity()).showAlertDialog(getActivity().getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), message);
            return false;
        } else {
            // With no new password, a non-empty nickname is the only requirement; an empty one
            // gives nickname_missing.
            if (nickname.length() > 0) {
                return true;
            }
            message = getActivity().getString(getResources().getIdentifier("nickname_missing", "string", getActivity().getPackageName()));
            ((BDArenaConsoleActivity) getActivity()).showAlertDialog(getActivity().getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), message);
            return false;

        }
    }
}
