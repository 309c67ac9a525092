/*
 * Builds the auth web view host for a source code: 1 yields an OAuthWebView, and any other value
 * returns null.
 */
package it.ixnenex.transfer;

import android.content.Context;

import it.ixnenex.auth.service.AuthWebViewHost;
import it.ixnenex.auth.webview.OAuthWebView;

public class DownloadHandlerFactory {
    public static AuthWebViewHost create(int source, Context context) {
        AuthWebViewHost host = null;
        switch (source) {
            case 1:
                host = new OAuthWebView(context);
                break;
        }
        return host;
    }
}
