/*
 * Contract for a view that shows a login prompt, reports to an OAuthCallback and attaches itself
 * to a layout.
 */
package it.ixnenex.auth.service;

import android.widget.RelativeLayout;

import it.ixnenex.auth.callback.OAuthCallback;

public interface AuthWebViewHost {

    void startPrompt(String startUrl, String redirectPrefix);
    void attachTo(RelativeLayout layout);
    void setCallBackAuthToken(OAuthCallback listener);
}
