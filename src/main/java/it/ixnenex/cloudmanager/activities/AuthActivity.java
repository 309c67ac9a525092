/*
 * Runs a cloud-service sign-in and reports the outcome to a RedirectListener taken from
 * CloudAccountManager in onCreate. Without the SDK flag, a host from DownloadHandlerFactory shows
 * the prompt inside this activity and calls back through the OAuthCallback methods. With the flag,
 * the activity starts LoginActivityOauth with the serialized config and finishes at once. A
 * redirect URI goes to onRedirect, while an error or a cancel goes to onSessionReady with progress
 * 4. The authState field moves from 0 to 1 in onCreate and to 2 on error or cancel, and back-press
 * reporting depends on it.
 */
package it.ixnenex.cloudmanager.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import com.afollestad.materialdialogs.MaterialDialog;

import it.ixnenex.cloudmanager.Views.gdrive.LoginActivityOauth;
import it.ixnenex.cloudmanager.model.oauthSdk.OauthRequestPermissionConfigParams;
import it.ixnenex.cloudmanager.model.oauthSdk.ResponseAccessTokenRequestOauth;
import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.transfer.DownloadHandlerFactory;
import it.ixnenex.transfer.R;
import it.ixnenex.auth.callback.OAuthCallback;
import it.ixnenex.auth.callback.RedirectListener;
import it.ixnenex.auth.service.AuthWebViewHost;
import it.ixnenex.auth.session.ProgressState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity that is responsible for the auth actions related to a Cloud service.
 */
public class AuthActivity extends AppCompatActivity implements
		OAuthCallback {

	/**
	 * Set only in onCreate, so every callback and result handler here expects onCreate to have run
	 * first.
	 */
	private RedirectListener authManager;
	private String authUri;
	private String redirectUri;
	private AuthWebViewHost authView;
	private boolean useSdkOauth;
	private MaterialDialog progressDialog;

	/**
	 * 0 before onCreate, 1 while the prompt is pending, 2 after an error or a cancel; only state 1
	 * makes a back press report a blocked session.
	 */
	private int authState = 0;

	public AuthActivity() {
		// reads the library's shared instance; the value itself is not used
		net.openid.appauth.internal.Logger instance = net.openid.appauth.internal.Logger.getInstance();
	}

	/**
	 * Passes the redirect URI to the listener unchanged and closes the activity; authState is left
	 * as it is.
	 */
	@Override
	public void OnAuthTokenAcquired(Uri uri) {
		Log.e(getClass().getSimpleName(), "auth token acquired");
		authManager.onRedirect(uri);
		this.finish();
	}

	/**
	 * Reports failure the same way as a cancelled result (progress 4) so the listener sees one
	 * outcome for both cases.
	 */
	@Override
	public void OnAuthTokenError() {
		authState = 2;
		dismissProgressDialog();
		ProgressState progressState = new ProgressState();
		progressState.setProgress(4);
		authManager.onSessionReady(progressState);
		this.finish();
	}

	@Override
	public void OnShowPromptOauth2Form() {
		dismissProgressDialog();
	}

	/**
	 * Builds the wait dialog only while the activity is alive and focused, closing any earlier one
	 * first so at most one is referenced at a time.
	 */
	@Override
	public void OnStartPromptOauth2Form() {
		if (!isFinishing() && hasWindowFocus()) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			MaterialDialog.Builder
					builder = new MaterialDialog.Builder(this);
			// An indeterminate spinner, since the prompt's load time is unknown.
			builder.progress(true, 0);
			builder.title(R.string.progress_dialog);
			builder.content(R.string.please_wait);
			progressDialog = builder.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_CANCELED) {
			authState = 2;
			dismissProgressDialog();

			// the auth process has been cancelled
			ProgressState progressState = new ProgressState();
			progressState.setProgress(4);
			authManager.onSessionReady(progressState);
			this.finish();
		} else {
			// The callback URI; in the SDK branch it may be replaced by a copy that carries the
			// code verifier.
			Uri uri = data.getData();
			if (useSdkOauth) {
				try {
					Bundle bundle = data.getExtras();
					JSONObject jsonObject = new JSONObject();
					// Every extra is written under the one key "request", so with several extras
					// the last one iterated wins.
					for (String key : bundle.keySet()) {
						try {
							jsonObject.put("request", bundle.get(key));
						} catch (JSONException e) {
							Log.d(getClass().getSimpleName(), e.getMessage());
						}
					}
					// The string under "request" is parsed as the full response JSON; only the
					// nested request's codeVerifier is read from it.
					ResponseAccessTokenRequestOauth responseACToken = new Gson().fromJson
							(jsonObject.getString("request"), ResponseAccessTokenRequestOauth.class);
					String codeVerifier = responseACToken.getRequest().getCodeVerifier();
					uri = Uri.parse(data.getData().toString().concat("&code_verifier=" + codeVerifier));
				} catch (Exception e) {
					Log.d(getClass().getSimpleName(), e.getMessage());
				}
			}

			authManager.onRedirect(uri);
			this.finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Only a prompt still pending tells the listener it was blocked; after an error or a
		// cancel the listener has already been told.
		if(authState == 1) {
			ProgressState progressState = new ProgressState("Authentication blocked", 1);
			authManager.onSessionReady(progressState);
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth);

		CloudAccountManager cloudAccountManager = CloudAccountManager.getInstance(this);
		authManager = cloudAccountManager.obtainInstance(this);
		authState = 1;

		Intent intent = getIntent();
		authUri = intent.getStringExtra("uri_auth");
		redirectUri = intent.getStringExtra("redirect_uri_auth");
		useSdkOauth = intent.getBooleanExtra("use_sdk_oauth", false);
		if (useSdkOauth) {
			final Intent new_intent = new Intent(this, LoginActivityOauth.class );
			// The config must reach the next activity as a Serializable extra, which is why
			// OauthRequestPermissionConfigParams implements Serializable.
			OauthRequestPermissionConfigParams configParams = (OauthRequestPermissionConfigParams) intent.getExtras().getSerializable("config_sdk_params");
			new_intent.putExtra("config_sdk_params",configParams);
			startActivity(new_intent);
			this.finish();
		} else {
			authView = DownloadHandlerFactory.create(1,
					this);
			RelativeLayout rootView = findViewById(R.id.rl_activity_auth);
			// The callback must be set before startPrompt so the start, show and token events
			// reach this activity.
			authView.setCallBackAuthToken(this);
			authView.attachTo(rootView);
			authView.startPrompt(authUri, redirectUri);
		}
	}

	@Override
	protected void onDestroy() {
		dismissProgressDialog();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Drops the dialog reference so later dismissProgressDialog calls do nothing once the activity
	 * is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Skips dismissal when finishing and keeps the reference; onStop and OnStartPromptOauth2Form
	 * are where it is cleared.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
			progressDialog.dismiss();
		}
	}
}
