/*
 * Callbacks for a session becoming ready and for a redirect URL.
 */
package it.ixnenex.auth.callback;

import android.net.Uri;

import it.ixnenex.auth.session.ProgressState;

public interface RedirectListener {
    void onSessionReady(ProgressState state);
    void onRedirect(Uri url);
}
