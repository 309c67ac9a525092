/*
 * Callbacks for a session's start, its failure state and the received access token.
 */
package it.ixnenex.auth.callback;

import it.ixnenex.cloudmanagercore.model.AccessServiceTokenData;
import it.ixnenex.auth.session.ProgressState;

public interface SessionListener {

    void onSessionError(ProgressState ex);
    void onStart();
    void onAccessTokenReceived(AccessServiceTokenData token);
}
