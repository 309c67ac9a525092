/*
 * Runs one authorization round. onCreate builds the request from the config params in the intent
 * and opens it in the browser. onSaveInstanceState keeps the request across recreation, and
 * onNewIntent checks the returned code and state before handing them on. Every failure path,
 * whether a bad saved request or a rejected redirect, ends in the same cancelled report through
 * onSessionReady and finishes.
 */
package it.ixnenex.cloudmanager.Views.gdrive;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import it.ixnenex.auth.callback.RedirectListener;
import it.ixnenex.auth.session.ProgressState;
import it.ixnenex.cloudmanager.model.oauthSdk.OauthRequestPermissionConfigParams;
import it.ixnenex.transfer.CloudAccountManager;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;

import org.json.JSONException;

/**
 * Google sign-in: opens the authorization page (code flow with PKCE) in the browser and receives
 * the redirect back (singleTask, so it arrives in onNewIntent). The redirect goes to
 * CloudAccountManager.onRedirect with the code and the code_verifier of the request.
 */
public class LoginActivityOauth extends AppCompatActivity {

    /**
     * Holds the state and code_verifier that the redirect is checked against and sent with; losing
     * it would leave the redirect unmatchable.
     */
    private AuthorizationRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (savedInstanceState != null) {
                // A recreated activity restores the request and does not open the browser again,
                // so the pending redirect still matches.
                request = AuthorizationRequest.jsonDeserialize(savedInstanceState.getString("request"));
                return;
            }
        } catch (JSONException e) {
            finishWithError();
            return;
        }
        // The extra is required; every endpoint and client field of the request comes from it.
        OauthRequestPermissionConfigParams params = (OauthRequestPermissionConfigParams) getIntent().getSerializableExtra("config_sdk_params");
        AuthorizationServiceConfiguration configuration = new AuthorizationServiceConfiguration(
                Uri.parse(params.getAuthorizationEndpointUri()), Uri.parse(params.getTokenEndpointUri()));
        request = new AuthorizationRequest.Builder(configuration, params.getmClientId(), ResponseTypeValues.CODE,
                Uri.parse(params.getmRedirectUri()))
                .setScope(params.getmScope())
                .build();
        startActivity(new Intent(Intent.ACTION_VIEW, request.toUri()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("request", request.jsonSerializeString());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri data = intent.getData();
        // Rejects a redirect without a code or whose state differs from the request's;
        // String.valueOf turns a null state into "null" rather than throwing.
        if (data == null || data.getQueryParameter("code") == null
                || !String.valueOf(request.state).equals(data.getQueryParameter("state"))) {
            finishWithError();
            return;
        }
        RedirectListener authManager = CloudAccountManager.getInstance(this).obtainInstance(this);
        // The listener receives the registered redirect URI with only code and code_verifier as
        // query parameters; the state is not passed on.
        authManager.onRedirect(Uri.parse(request.redirectUri.toString()).buildUpon()
                .appendQueryParameter("code", data.getQueryParameter("code"))
                .appendQueryParameter("code_verifier", request.codeVerifier)
                .build());
        finish();
    }

    private void finishWithError() {
        // same report as a cancelled prompt in AuthActivity
        ProgressState progressState = new ProgressState();
        progressState.setProgress(4);
        CloudAccountManager.getInstance(this).obtainInstance(this).onSessionReady(progressState);
        finish();
    }
}
