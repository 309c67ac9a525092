/*
 * Handles a newly obtained access token: writes it into the session, saves the session through the
 * owner's repository, then emits a SessionHolder with id 2 carrying that session on the owner's
 * token subject.
 */
package it.ixnenex.transfer;

import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.auth.session.SessionHolder;

class AccessTokenConsumer implements io.reactivex.functions.Consumer<String> {
    final CloudAccountManager owner;
    final CloudServiceSession account;

    AccessTokenConsumer(CloudAccountManager owner, CloudServiceSession account) {
        this.owner = owner;
        this.account = account;
    }

    @Override
    public void accept(String token) throws Exception {
        account.getAccessToken().setService_access_token(token);
        SessionHolder sessionHolder = new SessionHolder();
        sessionHolder.setId(2);
        sessionHolder.setSession(account);
        owner.repository.updateAccount(account).subscribe();
        owner.tokenSubject.onNext(sessionHolder);
    }
}
