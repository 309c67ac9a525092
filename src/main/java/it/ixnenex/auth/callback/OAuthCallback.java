package it.ixnenex.auth.callback;

import android.net.Uri;

/** Receives the progress and the outcome of the OAuth2 prompt. */
public interface OAuthCallback {

    void OnShowPromptOauth2Form();
    void OnStartPromptOauth2Form();
    void OnAuthTokenError();
    /**
     * Receives the redirect URI unchanged, query and fragment included.
     */
    void OnAuthTokenAcquired(Uri uri);
}
