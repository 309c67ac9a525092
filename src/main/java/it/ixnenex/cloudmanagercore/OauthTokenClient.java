/*
 * Talks to one OAuth 2 provider for one app registration. It builds the browser authorization URL,
 * checks the state a redirect returns, and exchanges either an authorization code or a refresh
 * token for an access token at the token URL. Its settings come from a Builder that refuses to
 * build without a client id, redirect URI, authorization URL and token URL. Both token calls post
 * a form through this instance's OkHttp client asynchronously and wrap the callback in an RxJava
 * Single, which cancels the HTTP call on dispose and yields the parsed token JSON.
 */
package it.ixnenex.cloudmanagercore;

import com.google.gson.Gson;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Single;

import it.ixnenex.cloudmanager.model.oauthSdk.OauthRequestPermissionConfigParams;
import it.ixnenex.cloudmanagercore.model.AccessServiceTokenData;
import it.ixnenex.cloudmanagercore.model.BaseTokenResponseModel;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OauthTokenClient {


    /**
     * Fixed scope that buildAuthorizationUrl appends in the Google Drive case.
     */
    public static String getGoogleDriveScope() {
        return "https://www.googleapis.com/auth/drive";
    }

    /**
     * Two space-separated scopes that buildAuthorizationUrl appends in the OneDrive case.
     */
    public static String getOneDriveScope() {
        return "onedrive.readwrite offline_access";
    }

    private String clientId;
    private String redirectUri;
    /**
     * Name of the query parameter that appendExtraParam adds; null turns that step off.
     */
    private String extraParamKey;
    private String tokenUrl;
    private String clientSecret;
    private String authorizationUrl;

    /**
     * Kept only so getPermissionConfig can return it; neither token request reads it.
     */
    private OauthRequestPermissionConfigParams permissionConfig;


    /**
     * Created in the constructor, so each token client has its own OkHttp instance.
     */
    private OkHttpClient httpClient;


    /**
     * Joins with '&', so the URL must already carry a query; with key "k" and token "t", "u?a=1"
     * becomes "u?a=1&k=t". The token is inserted as is, without encoding.
     */
    public String appendExtraParam(String url, String accessToken) {
        if (extraParamKey == null) {
            return url;
        }

        return url + '&' + extraParamKey + '=' + accessToken;
    }

    /**
     * Copies the builder's values; clientSecret, state, extraParamKey and permissionConfig may be
     * null because build() does not require them.
     */
    public OauthTokenClient(Builder builder) {
        clientId = builder.clientId;
        clientSecret = builder.clientSecret;
        redirectUri = builder.redirectUri;
        authorizationUrl = builder.authorizationUrl;
        state = builder.state;
        tokenUrl = builder.tokenUrl;
        String scope = builder.scope;
        extraParamKey = builder.extraParamKey;
        permissionConfig = builder.permissionConfig;
        httpClient = new OkHttpClient();
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    /**
     * Appended to the Dropbox and Google Drive authorization URLs and compared by checkState; when
     * it is null, checkState accepts anything.
     */
    private String state;

    /**
     * Each setter returns the builder for chaining; build() checks the four required values and
     * passes the builder to the constructor.
     */
    public static class Builder {
        private String clientId;
        private String redirectUri;
        private String clientSecret;

        private String authorizationUrl;
        private String state;
        private String tokenUrl;
        private String scope;
        private String extraParamKey;

        private OauthRequestPermissionConfigParams permissionConfig;

        public static Builder create() {
            return new Builder();
        }

        public Builder setExtraParamKey(String extraParamKey) {
            this.extraParamKey = extraParamKey;
            return this;
        }

        public Builder setTokenUrl(String tokenUrl) {
            this.tokenUrl = tokenUrl;
            return this;
        }

        /**
         * Throws IllegalStateException if the client id, redirect URI, authorization URL or token
         * URL is null; empty strings pass the check.
         */
        public OauthTokenClient build() {
            if (clientId == null || redirectUri == null || authorizationUrl == null || tokenUrl == null) {
                throw new IllegalStateException("parametri del builder incompleti");
            }
            return new OauthTokenClient(this);
        }

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public Builder setPermissionConfig(OauthRequestPermissionConfigParams permissionConfig) {
            this.permissionConfig = permissionConfig;
            return this;
        }

        public Builder setRedirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }

        public Builder setScope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder setState(String state) {
            this.state = state;
            return this;
        }

        public Builder setAuthorizationUrl(String authorizationUrl) {
            this.authorizationUrl = authorizationUrl;
            return this;
        }

    }

    /**
     * Chooses the query from a BaseTokenResponseModel service constant and appends values raw,
     * with no URL encoding. For Dropbox with client "c", redirect "r" and state "s" the result is
     * authorizationUrl?client_id=c&response_type=code&redirect_uri=r&state=s&force_reapprove=true.
     * Any other type number returns an empty string.
     */
    public String buildAuthorizationUrl(int serviceCloudType) {
        StringBuilder authorizationUrlBuilder = new StringBuilder();
        if (serviceCloudType == BaseTokenResponseModel.DROP_BOX_SERVICE) {
            authorizationUrlBuilder.append(authorizationUrl)
                    .append("?client_id=")
                    .append(clientId)
                    .append("&response_type=code")
                    .append("&redirect_uri=")
                    .append(redirectUri)
                    .append("&state=")
                    .append(state)
                    .append("&force_reapprove=true");
        } else if (serviceCloudType == BaseTokenResponseModel.GOOGLE_DRIVE_SERVICE) {

            // Same base parameters as Dropbox, plus the Drive scope and an account chooser prompt
            // instead of forced reapproval.
            authorizationUrlBuilder.append(authorizationUrl)
                    .append("?client_id=")
                    .append(clientId)
                    .append("&response_type=code")
                    .append("&redirect_uri=")
                    .append(redirectUri)
                    .append("&state=")
                    .append(state)
                    .append("&scope=")
                    .append(getGoogleDriveScope())
                    .append("&prompt=select_account");

        } else if (serviceCloudType == BaseTokenResponseModel.ONE_DRIVE_SERVICE) {
            // Uses the OneDrive scope list and the same account prompt as the Google Drive case.
            authorizationUrlBuilder.append(authorizationUrl)
                    .append("?client_id=")
                    .append(clientId)
                    .append("&response_type=code")
                    .append("&redirect_uri=")
                    .append(redirectUri)
                    .append("&scope=")
                    .append(getOneDriveScope())
                    .append("&prompt=select_account");


        }
        return authorizationUrlBuilder.toString();
    }

    public OauthRequestPermissionConfigParams getPermissionConfig() {
        return permissionConfig;
    }

    /**
     * A redirect must carry back the state that the authorization URL sent, if one was sent.
     */
    public boolean checkState(String returnedState) {
        // A null returnedState fails whenever a state was set, since equals(null) returns false.
        return state == null || state.equals(returnedState);
    }

    /**
     * Posts the code with grant_type authorization_code; client_secret and the PKCE code_verifier
     * are added only when non-empty. The work is built as a Flowable and narrowed with
     * singleOrError, so the one emitted token becomes the Single's value and an error passes
     * straight through.
     */
    public Single<AccessServiceTokenData> requestAccessToken(final String code, String state, final String codeVerifier) {
        return Flowable.create(new FlowableOnSubscribe<AccessServiceTokenData>() {
            @Override
            public void subscribe(final FlowableEmitter<AccessServiceTokenData> emitter) throws Exception {

                // For code "abc" the form holds client_id, code=abc, grant_type=authorization_code
                // and redirect_uri, followed by any optional fields.
                FormBody.Builder bodyFormBuilder = new FormBody.Builder();
                bodyFormBuilder.add("client_id", clientId);
                bodyFormBuilder.add("code", code);
                bodyFormBuilder.add("grant_type", "authorization_code");
                bodyFormBuilder.add("redirect_uri", redirectUri);
                if (clientSecret != null && !clientSecret.isEmpty()) {
                    bodyFormBuilder.add("client_secret", clientSecret);
                }

                if (codeVerifier != null && !codeVerifier.isEmpty()) {
                    bodyFormBuilder.add("code_verifier", codeVerifier);
                }
                FormBody body = bodyFormBuilder.build();

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(tokenUrl);
                requestBuilder.post(body);
                Request request = requestBuilder.build();
                // enqueue runs the request on OkHttp's dispatcher threads, so the emitter is
                // called from there, not from the subscribing thread.
                final Call call = httpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Cancelling the call makes OkHttp report a failure too; after the
                        // subscriber has cancelled, that error is dropped.
                        if (!emitter.isCancelled()) {
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        try {
                            // The HTTP status is not checked here: a JSON error body parses to
                            // data without an access token and fails below, while a body that is
                            // not JSON makes Gson throw into the catch.
                            String responseBody = response.body().string();
                            Gson gson = new Gson();
                            AccessServiceTokenData accessTokenData = gson.fromJson(responseBody, AccessServiceTokenData.class);

                            // A reply with no access_token becomes an error rather than a token
                            // object with a null value.
                            if (accessTokenData.getService_access_token() == null) {
                                emitter.onError(new Exception("null access_token"));
                            } else {
                                // onNext followed by onComplete is what lets singleOrError deliver
                                // the value.
                                emitter.onNext(accessTokenData);
                                emitter.onComplete();
                            }
                        } catch (Exception e) {
                            emitter.onError(e);
                        }


                    }
                });
                // Disposing the Single cancels the HTTP call that is still in flight.
                emitter.setCancellable(new io.reactivex.functions.Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        call.cancel();
                    }
                });

            }
        }, io.reactivex.BackpressureStrategy.ERROR).singleOrError();
    }

    /**
     * Trades a refresh token for a new access token. Unlike requestAccessToken it uses
     * Single.create directly, rejects any status other than 200 before parsing, and closes the
     * response in finally.
     */
    public Single<AccessServiceTokenData> refreshAccessToken(final String refreshToken) {
        return Single.create(new SingleOnSubscribe<AccessServiceTokenData>() {

            @Override
            public void subscribe(final SingleEmitter<AccessServiceTokenData> emitter) throws Exception {
                // The form sends client_id, refresh_token, redirect_uri and
                // grant_type=refresh_token, plus client_secret only when it is non-empty.
                FormBody.Builder bodyFormBuilder = new FormBody.Builder();
                bodyFormBuilder.add("client_id", clientId);
                bodyFormBuilder.add("refresh_token", refreshToken);
                bodyFormBuilder.add("redirect_uri", redirectUri);
                bodyFormBuilder.add("grant_type", "refresh_token");
                if (clientSecret != null && !clientSecret.isEmpty()) {
                    bodyFormBuilder.add("client_secret", clientSecret);
                }

                FormBody body = bodyFormBuilder.build();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(tokenUrl);
                requestBuilder.post(body);
                Request request = requestBuilder.build();

                final Call call = httpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        }


                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // Only exactly 200 counts as success; a 400 or 401, say, yields
                            // "credentials refresh error" without reading the body.
                            if (response.code() != 200) {
                                if (!emitter.isDisposed()) {
                                    emitter.onError(new Exception("credentials refresh error"));
                                }
                                // The finally block still runs after this return, so the response
                                // is closed.
                                return;
                            }
                            String responseBody = response.body().string();
                            Gson gson = new Gson();
                            AccessServiceTokenData accessTokenData = gson.fromJson(responseBody, AccessServiceTokenData.class);

                            if (accessTokenData.getService_access_token() != null) {
                                emitter.onSuccess(accessTokenData);
                            } else {
                                emitter.onError(new Exception("null access_token"));

                            }
                        } catch (Exception ex) {
                            if (!emitter.isDisposed()) {
                                emitter.onError(ex);
                            }
                        } finally {
                            // Closes the response on every path: success, non-200 status, and
                            // parse failure.
                            response.close();
                        }
                    }
                });

                // Disposing the Single cancels the pending HTTP call.
                emitter.setCancellable(new io.reactivex.functions.Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        call.cancel();
                    }
                });
            }
        });

    }

}
