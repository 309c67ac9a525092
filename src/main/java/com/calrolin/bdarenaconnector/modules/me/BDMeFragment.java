package com.calrolin.bdarenaconnector.modules.me;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.core.BDArenaSettings;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleActivity;
import com.calrolin.bdarenaconnector.ui.BDCircleImageView;
import com.calrolin.bdarenaconnector.ui.dialog.BDLoginDialog;
import com.calrolin.bdarenaconnector.ui.dialog.BDResetPasswordDialog;
import com.calrolin.bdarenaconnector.utils.BDUtils;

/**
 * This is the fragment for the "Me" module. 
 * It gives control over the user account
 * either through login/logout or through registration. 
 */
public class BDMeFragment extends Fragment implements View.OnClickListener,BDLoginDialog.BDLoginDialogListener,BDResetPasswordDialog.BDResetPasswordDialogListener
{
	/** This a logged user photo */
	private BDCircleImageView photoImage;
	
	/** This is the button which permits the login and the logout */
	private Button logInOutBTN;
	
	/** This is the button which permits the registration and editing profile */
	private Button registerBTN;
	
	/** This allows the user to access the Arena privacy policy */
	private TextView registerPolicyText;
	
	/** This TextView displays the name of the user */
	private TextView nameTextView;
	
	/** This TextView displays info about the age of the user/the gender of the user */
	private TextView infoTextView;
	
	/** The instance of the Arena connector */
	private BDArenaConnector connector = BDArenaConnector.getInstance();
	
	/** The observer receiving connector events */
	private BDArenaConnectorAdapter observer;
	
	/** This bool manage exit animation of ME FRAGMENT once Register or Edit Profile has been called */
	private boolean animatingExit = false;
	
	/** Returns the observer, creating it if needed */
	private BDArenaConnectorAdapter getObserver(){
		// Created once and reused. onDestroyView must unregister the same object that
		// onActivityCreated registered.
		if(observer == null){
			observer = new Observer();
		}
		return observer;
	}
	
	/**
	 * Registers the observer and sets the button labels
	 * according to whether the local player is registered
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// Get the observer object and register it
		observer = getObserver();
		// This runs after onCreateView, so the buttons are already bound for the setText calls
		// below. Registration is paired with unregistering in onDestroyView, and the retained
		// instance registers again each time a new view is created.
		BDArenaConnector.getInstance().registerEventsObserver(observer);
		
		// Change UI if local player is registered, LOGOUT/EDIT PROFILE else is NOT REGISTERED LOGIN/REGISTER
		if(connector.isLocalPlayerRegistered()){	// yes
			// Labels and every other resource are looked up by name in the host app's package, so
			// the host app's resources with these names are the ones used.
			logInOutBTN.setText(getString(getResources().getIdentifier("logout", "string", getActivity().getPackageName())));
			registerBTN.setText(getString(getResources().getIdentifier("edit_profile", "string", getActivity().getPackageName())));
		}else{					// no
			logInOutBTN.setText(getString(getResources().getIdentifier("login", "string", getActivity().getPackageName())));
			registerBTN.setText(getString(getResources().getIdentifier("register", "string", getActivity().getPackageName())));
		}
		
	}
	
	/**
	 * When a button is clicked, the fragment will need to take decisions
	 * based on what the user would like to do
	 */
	@Override
	public void onClick(View v) 
	{
		/* This is the case in which the user clicks on register/edit profile button
		 * 1) we create a fade out animation so that we make sure UI will disappear from screen
		 * 2) when animation ends we replace the current Fragment with
		 * a new fragment from EDIT PROFILE/REGISTRATION. 
		 * If the local user is registered then pull edit profile fragment
		 * otherwise pull registration fragment
		 */
		if(v == registerBTN)
		{
			// Create the fade animation
			Animation anim = new AlphaAnimation(1f, 0f);
			anim.setDuration(750);
			// Keeps the views at alpha 0 after the fade, so they do not reappear for a frame
			// before the fragment is replaced.
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				// Once the animation is ended it's always time to replace this Fragment with another one
				@Override
				public void onAnimationEnd(Animation animation) 
				{
					// Every later end callback from the shared animation finds the flag false and
					// does nothing, so the fragment is replaced only once.
					if(animatingExit)
					{
						Fragment toLeave;
						// Registration is checked when the fade ends, not at click time. A login
						// or logout that finishes during the 750 ms fade decides which fragment is
						// opened.
						if(connector.isLocalPlayerRegistered()){
							toLeave = new BDMeEditProfileFragment();
						}else{
							toLeave = new BDProfileRegistrationFragment();
						}
						int id = getResources().getIdentifier("content_fragment", "id", getActivity().getPackageName());
						// The container is looked up by name in the host app's package. The
						// activity is told about the new fragment only after the transaction is
						// committed.
						getActivity().getSupportFragmentManager().beginTransaction().replace(id, toLeave).commit();
						((BDArenaConsoleActivity)getActivity()).setCurrentFragment(toLeave);
						animatingExit = false;
					}
				}
			});
			
			// Set before any animation starts. The same Animation object runs on four views, so
			// onAnimationEnd can fire more than once. The flag lets only the first call replace
			// the fragment, and that call resets it to false.
			animatingExit = true;
			
			// Start animations for labels and buttons
			nameTextView.startAnimation(anim);
			infoTextView.startAnimation(anim);
			// Both buttons are disabled for the fade, so a second tap cannot start another exit or
			// a logout while the transition is pending.
			registerBTN.setEnabled(false);
			registerBTN.startAnimation(anim);
			logInOutBTN.setEnabled(false);
			logInOutBTN.startAnimation(anim);
			
		}
		
		/* This is the case in which the user clicks on login/logout button
		 * 1) if the local user is registered then we need to close session so just show progress dialog
		 * and ask for logout to Connector.
		 * 2) if the local user is NOT registered then just pull the Login dialog window
		 */
		if(v == logInOutBTN)
		{
			// It is registered then logout
			if(connector.isLocalPlayerRegistered())
			{
				// The static progress dialog is shown before the request. Each logout result
				// callback dismisses it.
				BDArenaConsoleActivity.progressDialog.show();
				BDArenaConnector.getInstance().logout();
			}
			// Else make user login
			else
			{
				// Create and show Login dialog
				BDLoginDialog dialog = BDLoginDialog.newInstance(this);
				dialog.show(getFragmentManager(), "DIALOG_LOGIN");
			}
		}
	
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(getResources().getIdentifier("bdarenaconnector_me_layout", "layout", getActivity().getPackageName()), container, false);
		
		// Set user image photo
        photoImage = (BDCircleImageView)view.findViewById(getResources().getIdentifier("photoImage", "id", getActivity().getPackageName()));
        // -1 means no colour was set in code, so the colour resource is used instead. -1 is also
        // opaque white (0xFFFFFFFF), so white given as an int also falls back to the resource.
        int imageBorder = BDArenaUISettings.getAvatarImageBorderColor() != -1 ? BDArenaUISettings.getAvatarImageBorderColor() : getResources().getColor(BDArenaUISettings.getAvatarImageBorderColorResource());
        photoImage.setCircleColor(imageBorder);
        photoImage.setRingSize(3);
		
		// Load user named view
		nameTextView = (TextView)view.findViewById(getResources().getIdentifier("nameTextView", "id", getActivity().getPackageName()));
		nameTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
		int nameTextColor = BDArenaUISettings.getUITextColor() != -1 ? BDArenaUISettings.getUITextColor() : getResources().getColor(BDArenaUISettings.getTextColorResource());
		nameTextView.setTextColor(nameTextColor);
		
		// Load user info view
		infoTextView = (TextView)view.findViewById(getResources().getIdentifier("infoTextView", "id", getActivity().getPackageName()));
		infoTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
		int infoTextColor = BDArenaUISettings.getUITextColor() != -1 ? BDArenaUISettings.getUITextColor() : getResources().getColor(BDArenaUISettings.getTextColorResource());
		infoTextView.setTextColor(infoTextColor);
		
		// Load logout button
		logInOutBTN = (Button)view.findViewById(getResources().getIdentifier("log_in_out_button", "id", getActivity().getPackageName()));
		logInOutBTN.setTypeface(BDArenaUISettings.getNormalTypeface());
		int logInOutButtonTextColor = BDArenaUISettings.getUIButtonTextColor() != -1 ? BDArenaUISettings.getUIButtonTextColor() : getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
		logInOutBTN.setTextColor(logInOutButtonTextColor);
		logInOutBTN.setOnClickListener(this);
		// Use static integer or UIColor to adjust the color of drawin in background
		if(BDArenaUISettings.getLoginLogoutButtonDrawable() != null){
			// setBackground exists only from API 16. Older devices use setBackgroundDrawable, and
			// the NewApi suppression on onCreateView covers this branch.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				logInOutBTN.setBackground(BDArenaUISettings.getLoginLogoutButtonDrawable());
			}else{
				logInOutBTN.setBackgroundDrawable(BDArenaUISettings.getLoginLogoutButtonDrawable());
			}
		}else if(BDArenaUISettings.getLoginLogoutButtonResource() != -1){
			logInOutBTN.setBackgroundResource(BDArenaUISettings.getLoginLogoutButtonResource());
		}else{
			int btnColor = BDArenaUISettings.getButtonColor() != -1 ? BDArenaUISettings.getButtonColor() : getResources().getColor(BDArenaUISettings.getButtonColorResource());
			((GradientDrawable) ((LayerDrawable) logInOutBTN.getBackground()).getDrawable(0)).setColor(btnColor);
		}
		
		// Load register/editButton
		registerBTN = (Button)view.findViewById(getResources().getIdentifier("register_button", "id", getActivity().getPackageName()));
		registerBTN.setTypeface(BDArenaUISettings.getNormalTypeface());
		int registrationButtonTextColor = BDArenaUISettings.getUIButtonTextColor() != -1 ? BDArenaUISettings.getUIButtonTextColor() : getResources().getColor(BDArenaUISettings.getButtonTextColorResource());		
		registerBTN.setTextColor(registrationButtonTextColor);
		registerBTN.setOnClickListener(this);
		// Use static integer or UIColor to adjust the color of drawin in background
		if(BDArenaUISettings.getEditRegisterButtonDrawable() != null){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				registerBTN.setBackground(BDArenaUISettings.getEditRegisterButtonDrawable());
			}else{
				registerBTN.setBackgroundDrawable(BDArenaUISettings.getEditRegisterButtonDrawable());
			}
		}else if(BDArenaUISettings.getEditRegisterButtonResource() != -1){
			registerBTN.setBackgroundResource(BDArenaUISettings.getEditRegisterButtonResource());
		}else{
			int btnColor = BDArenaUISettings.getButtonColor() != -1 ? BDArenaUISettings.getButtonColor() : getResources().getColor(BDArenaUISettings.getButtonColorResource());
			((GradientDrawable) ((LayerDrawable) registerBTN.getBackground()).getDrawable(0)).setColor(btnColor);
		}
		
		// Load policy button/text
		registerPolicyText = (TextView)view.findViewById(getResources().getIdentifier("ad_privacy_policy", "id", getActivity().getPackageName()));
		registerPolicyText.setTypeface(BDArenaUISettings.getNormalTypeface());
		int privacyPolicyTextColor = BDArenaUISettings.getUIPrivacyPolicyTextColor() != -1 ? BDArenaUISettings.getUIPrivacyPolicyTextColor() : getResources().getColor(BDArenaUISettings.getPrivacyPolicyTextColorResource());		
		registerPolicyText.setTextColor(privacyPolicyTextColor);
		// Give click on text the capability to open the privacy policy page
		registerPolicyText.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				// The privacy URL is chosen by the app's "language" string resource, so each
				// localization can open its own page.
				Intent intentToOpenPrivacyPage = new Intent(Intent.ACTION_VIEW, Uri.parse(BDArenaSettings.getPrivacyURL(getString(getResources().getIdentifier("language", "string", getActivity().getPackageName())))));
				startActivity(intentToOpenPrivacyPage);
			}
		});
		
		// Set right button on console activity to close
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setVisibility(View.VISIBLE);
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setText(getResources().getString(getResources().getIdentifier("close", "string", getActivity().getPackageName())));
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setTypeface(BDArenaUISettings.getNormalTypeface());
		
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing ends the whole console activity, not just this fragment.
				getActivity().finish();
			}
		});
		// This must come after all views are bound, because it writes to them. The fragment is
		// retained across configuration changes, so onCreateView runs again and rebinds every
		// field to the new views.
		updateUserInfo();
		// retain this fragment
		setRetainInstance(true);
		return view;
	}
	
	/**
	 * Update user profile image,user name and user info according to its current profile values
	 */
	private void updateUserInfo(){
		
		// Obtain local player data
		BDArenaPlayerData localData = connector.getLocalPlayerData();
		
		// With no local data the views keep their layout defaults.
		if(localData == null){
			return;
		}else{
			// Set the user name
			nameTextView.setText(localData.getNickname());

			// Set the user info
			// simple case,user have not set his age
			if(localData.getAge() == -1){
				infoTextView.setText("");
			}
			// user has set his age,now discover his gender
			else{
				localData.getGender();
				String info = getString(localData.isMale() ? getResources().getIdentifier("gender_male", "string", getActivity().getPackageName()) : getResources().getIdentifier("gender_female", "string", getActivity().getPackageName()));
				// Only the two visibility flags decide the text, and only for a registered player.
				// For age 25, male, both flags on: "25 <years_old>, <gender_male>". Age only gives
				// "25 <years_old>". Gender only gives "<gender_male>". Neither flag, or an
				// unregistered player, gives "".
				boolean isLocalPlayerRegistered = localData.isRegistered() && BDArenaUISettings.showLocalPlayerAgeInMeSection() && BDArenaUISettings.showLocalPlayerGenderInMeSection();
				boolean isLocalPlayerAgeVisible = localData.isRegistered() && BDArenaUISettings.showLocalPlayerAgeInMeSection() && !BDArenaUISettings.showLocalPlayerGenderInMeSection();
				boolean isLocalPlayerGenderVisible = localData.isRegistered() && BDArenaUISettings.showLocalPlayerGenderInMeSection() && !BDArenaUISettings.showLocalPlayerAgeInMeSection();
				boolean isLocalPlayerEveryThingNotVisible = !localData.isRegistered() || BDArenaUISettings.showLocalPlayerAgeInMeSection() || BDArenaUISettings.showLocalPlayerGenderInMeSection();
				info =  isLocalPlayerRegistered ? (localData.getAge() + " " + getString(getResources().getIdentifier("years_old", "string", getActivity().getPackageName())) + ", " + info) :
					isLocalPlayerAgeVisible ? (localData.getAge() + " " + getString(getResources().getIdentifier("years_old", "string", getActivity().getPackageName()))) :
						isLocalPlayerGenderVisible ? info : isLocalPlayerEveryThingNotVisible ? "" : "";
				infoTextView.setText(info);
			}
			// Set the user photo
			if(connector.isLocalPlayerRegistered())
			{
				// Set the profile image
				if(localData.getAvatarImageThumb().length() > 0)
				{
					photoImage.setImageUrl(localData.getAvatarImageThumb(), (int)(BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_width", "dimen", getActivity().getPackageName())), getActivity())), (int)(BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_height", "dimen", getActivity().getPackageName())), getActivity())));
				}
				else
				{
					// Set default image
					int imageResourceId = BDArenaUISettings.getDefaultAvatarImageResource() != -1 ? BDArenaUISettings.getDefaultAvatarImageResource() : getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
					photoImage.setDefaultImage(imageResourceId);
				}
			}
			else
			{
				// Set default image
				int imageResourceId = BDArenaUISettings.getDefaultAvatarImageResource() != -1 ? BDArenaUISettings.getDefaultAvatarImageResource() : getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
				photoImage.setDefaultImage(imageResourceId);
			}
		}
	}
	
	/**
	 * When the ME fragment view is destroyed, the observer is unregistered
	 */
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		// This removes the observer registered in onActivityCreated. After this, connector events
		// no longer reach views that have been torn down.
		BDArenaConnector.getInstance().unregisterEventsObserver(observer);
	}
	
	/**
	 * Display the dialog window which allows you to reset password
	 */
	@Override
	public void onForgotPasswordClick() {
		BDResetPasswordDialog resetPassDialog = BDResetPasswordDialog.newInstance(this);
		// This fragment is the listener, so the reset dialog's submit comes back through
		// onResetClick.
		resetPassDialog.show(getFragmentManager(), "DIALOG_RESET_PASS");
	}

	/**
	 * Ask the Connector to reset the password of the account with the given email
	 * @param email The email of the account whose password is reset
	 */
	@Override
	public void onResetClick(String email) {
		
		// Reset password
		BDArenaConsoleActivity.progressDialog.show();
		// The progress dialog stays up until either reset-password callback dismisses it.
		BDArenaConnector.getInstance().resetPassword(email);
	}

	/**
	 * This is the real login process,when the login button is clicked on the
	 * login dialog
	 * 
	 * @param email The player email set in the login dialog
	 * @param password The player password set in the login dialog
	 */
	@Override
	public void onSubmitClick(String email, String password) {
		
		// Login
		BDArenaConsoleActivity.progressDialog.show();
		// Kept so a failed login can reopen the login dialog with the address already filled in.
		// It is cleared on success and after that reopen.
		tmpEmail = email;
		BDArenaConnector.getInstance().loginWithEmail(email,password);
	}
	
	private String tmpEmail = null;
	
	/**
	 * Display an alert dialog with a close button
	 * 
	 * @param title The alert title
	 * @param message The alert message
	 */
	public void showAlertDialog(String title, String message)
	{
		// Display an alert
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getActivity().getString(getResources().getIdentifier("close", "string", getActivity().getPackageName())), new DialogInterface.OnClickListener() {
			
			/**
			 * Simply dismiss the dialog when ok is clicked
			 */
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * When the user successfully logs in, its data are show on the ME
	 * fragment via this method
	 * 
	 * @param data The {@link BDArenaPlayerData} object that has all the info about the player
	 */
	protected void updateForLoggedStatus(BDArenaPlayerData data)
	{
		// Update button actions
		logInOutBTN.setText(getString(getResources().getIdentifier("logout", "string", getActivity().getPackageName())));
		registerBTN.setText(getString(getResources().getIdentifier("edit_profile", "string", getActivity().getPackageName())));
		
		// Set player name
		nameTextView.setText(data.getNickname());
		
		// Set player age and gender
		data.getGender();
		String gender = getActivity().getString(data.isMale() ? getResources().getIdentifier("gender_male", "string", getActivity().getPackageName()) : getResources().getIdentifier("gender_female", "string", getActivity().getPackageName()));
		boolean isLocalPlayerAgeStillHidden = !BDArenaUISettings.showLocalPlayerAgeInMeSection() && BDArenaUISettings.showLocalPlayerGenderInMeSection();
		boolean isLocalPlayerGenderStillHidden = BDArenaUISettings.showLocalPlayerAgeInMeSection() && !BDArenaUISettings.showLocalPlayerGenderInMeSection();
		boolean isLocalPlayerDataHidden = !BDArenaUISettings.showLocalPlayerAgeInMeSection() && !BDArenaUISettings.showLocalPlayerGenderInMeSection();
		boolean isLocalPlayerAllDataShown = BDArenaUISettings.showLocalPlayerAgeInMeSection() && BDArenaUISettings.showLocalPlayerGenderInMeSection();
		// Same text table as updateUserInfo. Here registration is not checked. An age of -1 gives
		// empty text, otherwise only the two flags decide. For example, age shown and gender hidden gives
		// "<age> <years_old>".
		gender = isLocalPlayerAllDataShown ? (data.getAge() + " " + getString(getResources().getIdentifier("years_old", "string", getActivity().getPackageName())) + ", " + gender) : isLocalPlayerAgeStillHidden ? gender : isLocalPlayerGenderStillHidden ? (data.getAge() + " " + getString(getResources().getIdentifier("years_old", "string", getActivity().getPackageName()))) :  isLocalPlayerDataHidden ? "" : "";
		infoTextView.setText(data.getAge() == -1 ? "" : gender);
		
		// Load profile image
        if(data.getAvatarImageThumb().length() > 0){
        	photoImage.setImageUrl(data.getAvatarImageThumb(), (int)(BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_width", "dimen", getActivity().getPackageName())), getActivity())), (int)(BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_height", "dimen", getActivity().getPackageName())), getActivity())));
        }else{
        	int imageResourceId = BDArenaUISettings.getDefaultAvatarImageResource() != -1 ? BDArenaUISettings.getDefaultAvatarImageResource() : getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
        	photoImage.setDefaultImage(imageResourceId);
        }
	}

	/**
	 * When the user logs out, the data on the ME fragment needs to be 
	 * removed by invoking this method
	 */
	protected void updateForUnloggedStatus()
	{
		// Update button actions
		logInOutBTN.setText(getString(getResources().getIdentifier("login", "string", getActivity().getPackageName())));
		registerBTN.setText(getString(getResources().getIdentifier("register", "string", getActivity().getPackageName())));
				
		// Set default texts
		nameTextView.setText("");
		infoTextView.setText("");
				
		// Load profile image
        int imageResourceId = BDArenaUISettings.getDefaultAvatarImageResource() != -1 ? BDArenaUISettings.getDefaultAvatarImageResource() : getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
        photoImage.setDefaultImage(imageResourceId);
			
	}
	
	/**
	 * A custom implementation of {@link BDArenaConnectorAdapter}
	 */
	private class Observer extends BDArenaConnectorAdapter
	{
		/**
		 * This function is invoked by the connector when authentication data for the local player is received
		 * 
		 * @param localPlayerData The local player data
		 */
		@Override
		public void arenaConnectorAuthReceivedForLocalPlayerWithData(final BDArenaPlayerData localPlayerData, boolean isNewAccount, boolean isNewProfile)
		{
			// The Handler is bound to the Looper of the thread delivering this callback, and the
			// update runs on a later pass of that loop. Constructing it on a thread with no Looper
			// throws.
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					// Set player name
					nameTextView.setText(localPlayerData.getNickname());
					
					// Load profile image
			        if(localPlayerData.getAvatarImageThumb().length() > 0){
			        	photoImage.setImageUrl(localPlayerData.getAvatarImageThumb(), (int)(BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_width", "dimen", getActivity().getPackageName())), getActivity())), (int)(BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_height", "dimen", getActivity().getPackageName())), getActivity())));
			        }else{
			        	int imageResourceId = BDArenaUISettings.getDefaultAvatarImageResource() != -1 ? BDArenaUISettings.getDefaultAvatarImageResource() : getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
			        	photoImage.setDefaultImage(imageResourceId);
			        }
				}
			});
			
		}

		/**
		 * This function is invoked when the login is failed
		 * 
		 * @param error The error that has occured
		 */
		@Override
		public void arenaConnectorLoginFailedForLocalPlayerWithError(BDArenaError error)
		{
			// Close progress dialog
			BDArenaConsoleActivity.progressDialog.dismiss();
			
			// Get the error description
			String description;
			// Error codes are mapped to localized strings by name. 407 and any unlisted code both
			// show the internal error text, and -1009 shows the connection error.
			switch(error.getCode())
			{
			case 409:
				description = getString(getResources().getIdentifier("error_description_no_player_found_with_given_credentials", "string", getActivity().getPackageName()));
				break;
			case 411:
				description = getString(getResources().getIdentifier("error_description_player_not_registered_yet", "string", getActivity().getPackageName()));
				break;
			case 410:
				description = getString(getResources().getIdentifier("error_description_unable_to_bind_device_with_given_auid", "string", getActivity().getPackageName()));
				break;
			case 400:
				description = getString(getResources().getIdentifier("error_description_missing_parameters_in_request", "string", getActivity().getPackageName()));
				break;
			case 407:
				description = getString(getResources().getIdentifier("error_description_internal", "string", getActivity().getPackageName()));
				break;
			case -1009:
				description = getString(getResources().getIdentifier("error_description_connection_error", "string", getActivity().getPackageName()));
				break;
			default:
				description = getString(getResources().getIdentifier("error_description_internal", "string", getActivity().getPackageName()));
				break;
			}
			
			// Default alert title
			String title = getString(getResources().getIdentifier("alert_login_error_title", "string", getActivity().getPackageName()));
			
			// Display an alert
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(title);
			builder.setMessage(description);
			// This overload takes the string resource id and the builder resolves it.
			// showAlertDialog resolves the same "close" string with getString instead.
			builder.setPositiveButton(getResources().getIdentifier("close", "string", getActivity().getPackageName()), new DialogInterface.OnClickListener() {
				
				/**
				 * Reopen the login dialog with the last used email, then dismiss this dialog
				 */
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Fill the E-mail field
					BDLoginDialog loginDialog = BDLoginDialog.newInstance(BDMeFragment.this, tmpEmail);
					// Reuses the "DIALOG_LOGIN" tag from the first login dialog. The email is
					// cleared afterwards, so a later failure with no new submit does not prefill a
					// stale address.
					loginDialog.show(getFragmentManager(), "DIALOG_LOGIN");
					tmpEmail = null;
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			
		}

		/**
		 * This function is invoked when the login is successful
		 * 
		 * @param data The data of the logged player
		 */
		@Override
		public 	void arenaConnectorLoginSuccessForLocalPlayerWithData(BDArenaPlayerData data)
		{
			
			// Update view
			tmpEmail = null;
			// The view is updated before the progress dialog is dismissed, so the logged-in state
			// is already on screen when the dialog disappears.
			updateForLoggedStatus(data);
			
			// Hide progress dialog
			BDArenaConsoleActivity.progressDialog.dismiss();
		}

		/**
		 * This function is invoked when the logout fails
		 * 
		 * @param error The error that has occurred
		 */
		@Override
		public void arenaConnectorLogoutFailedForLocalPlayerWithError(BDArenaError error) {

			// Close progress dialog
			BDArenaConsoleActivity.progressDialog.dismiss();
			
			// Get the error description
			String description;
			// Logout maps fewer codes than login. Every code not listed here shows the internal
			// error text.
			switch(error.getCode())
			{
			case 411:
				description = getString(getResources().getIdentifier("error_description_player_not_registered_yet", "string", getActivity().getPackageName()));
				break;
			case 400:
				description = getString(getResources().getIdentifier("error_description_missing_parameters_in_request", "string", getActivity().getPackageName()));
				break;
			case -1009:
				description = getString(getResources().getIdentifier("error_description_connection_error", "string", getActivity().getPackageName()));
				break;
			default:
				description = getString(getResources().getIdentifier("error_description_internal", "string", getActivity().getPackageName()));
				break;
			}
			
			// Default alert title
			String title = getString(getResources().getIdentifier("alert_logout_error_title", "string", getActivity().getPackageName()));
			
			// Show alert dialog
			showAlertDialog(title, description);
			
		}

		/**
		 * This method is called when the logout is successful
		 */
		@Override
		public void arenaConnectorLogoutSuccess() {
			
			// Update view
			updateForUnloggedStatus();
			
			// Close progress dialog
			BDArenaConsoleActivity.progressDialog.dismiss();
			
		}

		/**
		 * Method invoked by the connector to inform an observer that reset password failed
		 */
		@Override
		public void arenaConnectorResetPasswordFailedForPlayerWithError(BDArenaError error) {
			
			// Close progress dialog
			BDArenaConsoleActivity.progressDialog.dismiss();
			
			String title = getString(getResources().getIdentifier("alert_forgot_pass_error", "string", getActivity().getPackageName()));
						
			String description;
			// Unlike login and logout, the connector's own description is shown here, not a
			// localized string picked by code.
			description = error.getDescription();
			
			showAlertDialog(title, description);
			
		}

		/**
		 * Method invoked by the connector to inform an observer that reset password was successful
		 */
		@Override
		public void arenaConnectorResetPasswordSuccessForPlayerWithEmail(String email) {
			
			// Close progress dialog
			BDArenaConsoleActivity.progressDialog.dismiss();
			
			// Default alert title
			String title = getString(getResources().getIdentifier("alert_forgot_pass_success_title", "string", getActivity().getPackageName()));
			String description = getString(getResources().getIdentifier("alert_forgot_pass_success", "string", getActivity().getPackageName()));
			showAlertDialog(title, description);
		}
		
	}
}
