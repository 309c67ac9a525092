/*
 * Holds one OAuth bearer token for outgoing requests and can swap it for a new one through a
 * refresh token. Requests get the token either as an Authorization header or as a URL parameter
 * added by the token client. refreshSession asks that same client for a new token, stores it, then
 * pushes it to subscribers of getTokenSubject so they can keep the replacement.
 */
package it.ixnenex.cloudmanagercore;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import it.ixnenex.cloudmanagercore.model.AccessServiceTokenData;

import java.util.Locale;

import okhttp3.Request;

public class OauthSession implements CloudAuthenticator {
    private final OauthTokenClient oauthClient;
    private String accessToken;
    private String refreshToken;


    /**
     * Hot subject: only subscribers present at the moment of a refresh get the new token, and no
     * earlier value is replayed.
     */
    private io.reactivex.subjects.PublishSubject<String> tokenSubject;


    public OauthSession(String accessToken, OauthTokenClient oauthClient, String refreshToken) {
        tokenSubject = io.reactivex.subjects.PublishSubject.create();
        this.accessToken = accessToken;
        this.oauthClient = oauthClient;
        this.refreshToken = refreshToken;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public void addAuthHeader(Request.Builder builder) {
        builder.header("Authorization", String.format(Locale.getDefault(), "Bearer %s", accessToken));
    }

    @Override
    public boolean isRefreshable() {
        // True only when a refresh token was given at construction; refreshing never replaces it.
        return refreshToken != null;
    }

    @Override
    public String resolveUrl(String baseUrl) {
        // The client decides: the URL comes back unchanged unless it has an extra parameter key.
        return oauthClient.appendExtraParam(baseUrl, accessToken);
    }

    @Override
    public io.reactivex.Completable refreshSession() throws Exception {
        return oauthClient.refreshAccessToken(refreshToken)
                .doOnSuccess(new Consumer<AccessServiceTokenData>() {
                    @Override
                    public void accept(AccessServiceTokenData accessTokenData) throws Exception {
                        // The field is set before emitting, so a subscriber that calls
                        // getAccessToken already sees the new value.
                        accessToken = accessTokenData.getService_access_token();
                        tokenSubject.onNext(accessToken);
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                })
                .toCompletable();
    }

    public Observable<String> getTokenSubject() {
        return tokenSubject;
    }
}
