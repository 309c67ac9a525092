/*
 * Keeps the app's linked cloud storage accounts in one process-wide instance. It holds one OAuth
 * client config per service type, restores saved sessions from an injected repository, and runs
 * new logins through an auth activity and a redirect callback. Each account id is mapped to a
 * ready CloudService. The configure methods should run before setRepository and startLogin, since
 * both read the stored configs. startLogin sets status, currentConfig and the delegate, which
 * onRedirect later reads to exchange the code for a token, fetch the user info, persist the
 * session and register its client. Session starts, token refreshes and deletions go out on one
 * stream as SessionHolder items with ids 1, 2 and 3.
 */
package it.ixnenex.transfer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import io.reactivex.SingleObserver;
import io.reactivex.Observable;
import io.reactivex.Single;

import it.ixnenex.cloudmanager.activities.AuthActivity;
import it.ixnenex.cloudmanager.model.oauthSdk.OauthRequestPermissionConfigParams;
import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.OauthSession;
import it.ixnenex.cloudmanagercore.OauthTokenClient;
import it.ixnenex.cloudmanagercore.config.ServiceFactory;
import it.ixnenex.cloudmanagercore.dropbox.GoogleDriveCloudService;
import it.ixnenex.cloudmanagercore.model.AccessServiceTokenData;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceUserInfoModel;
import it.ixnenex.core.TransferManager.TransferSettings;
import it.ixnenex.auth.callback.RedirectListener;
import it.ixnenex.auth.callback.SessionListener;
import it.ixnenex.cloud.CloudHelper;
import it.ixnenex.download.DownloadTask;
import it.ixnenex.download.UploadTask;
import it.ixnenex.auth.session.AuthRequest;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.auth.session.ProgressState;
import it.ixnenex.auth.session.SessionHolder;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * Receives OAuth redirects as a RedirectListener; the delegate and context fields used below come
 * from BaseDownloadComponent.
 */
public class CloudAccountManager extends BaseDownloadComponent implements RedirectListener {

    /**
     * Set once by getInstance; every later call returns this same object.
     */
    public static CloudAccountManager instance;

    private HashMap<String,CloudService> clientsByAccount;

    /**
     * Linked sessions in memory; null until the repository load emits or a login succeeds, and
     * replaced wholesale by each load.
     */
    private List<CloudServiceSession> accounts;
    private TransferManager oauthManager;
    private DownloadManager driveManager;

    private OauthTokenClient dropboxConfig;
    private OauthTokenClient googleDriveConfig;
    private OauthTokenClient oneDriveConfig;

    private OkHttpClient httpClient;

    private CookieManager cookieManager;
    private Context context11;
    AccountRepository repository;
    /**
     * Config chosen by the last startLogin; onRedirect uses it to check the state, request the
     * token and build the new session.
     */
    private OauthTokenClient currentConfig;
    /**
     * Service type of the login in progress, read by onRedirect to pick the factory and the
     * account id suffix.
     */
    private int status;
    /**
     * Hot subject: subscribers get only the SessionHolder events emitted after they subscribe, and
     * nothing is replayed.
     */
    io.reactivex.subjects.PublishSubject<SessionHolder> tokenSubject;



    /**
     * Persistence supplied by the app. Writes below are fired with a bare subscribe() and their
     * results ignored, except insertAccount in onRedirect, whose completion and error drive the
     * delegate callbacks.
     */
    public interface AccountRepository{
        public io.reactivex.Completable insertAccount(CloudServiceSession cloudServiceSession);
        public io.reactivex.Completable updateAccount(CloudServiceSession cloudServiceSession);
        public io.reactivex.Completable deleteAccountEntry(CloudServiceSession item);
        public Single<List<CloudServiceSession>> loadAccounts();

        public io.reactivex.Completable clearAccounts();
    }

    /**
     * Private so that getInstance is the only way in; the subject and HTTP client exist before any
     * configure call.
     */
    private CloudAccountManager(Context context) {
        super(context);
        context11=context;
        clientsByAccount=new HashMap<>();
        tokenSubject=io.reactivex.subjects.PublishSubject.create();
        initHttpClient();
    }

    // service types: 1 = Dropbox, 2 = OneDrive, 3 = Google Drive
    private String getAuthEndpoint(int status) {
        String authUri="";
        // Uses the same numbering as getTokenEndpoint and the status switches in setRepository,
        // onRedirect and startLogin, so a new service type needs a case in each.
        switch (status){
            case 1:
                authUri=ServiceFactory.DROPBOX_AUTH;
                break;
            case 2:
                authUri=ServiceFactory.ONEDRIVE_AUTH;
                break;
            case 3:
                authUri=ServiceFactory.GOOGLE_AUTH;
                break;

        }
        return authUri;
    }

    /**
     * One shared client, attached only to services built in onRedirect. It allows 30 s to connect
     * and up to 10 minutes per read, follows redirects, and offers only HTTP/1.1, so no HTTP/2 is
     * negotiated.
     */
    private void initHttpClient() {
        OkHttpClient.Builder builder=new OkHttpClient.Builder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.followRedirects(true);
        builder.followSslRedirects(true);
        builder.readTimeout(10, TimeUnit.MINUTES);
        List<Protocol> protocolList=new ArrayList<>();
        protocolList.add(Protocol.HTTP_1_1);
        builder.protocols(protocolList);
        httpClient=builder.build();
    }


    /**
     * Double-checked creation on the class lock. The context given after the first call is
     * ignored, and a null one throws even when the instance already exists.
     */
    public static CloudAccountManager getInstance(Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("context == null");
        }

        if (instance == null) {
            synchronized (CloudAccountManager.class) {
                if (instance == null) {
                    // force application context
                    instance = new CloudAccountManager(applicationContext.getApplicationContext());
                    Log.d("ContentValues", "new singleton instance ready");
                }
            }
        }
        return instance;
    }

    /**
     * Hands the auth URL and redirect URI to AuthActivity as extras; the SDK params extra is added
     * only when non-null, so the activity sees no such key otherwise.
     */
    private void startAuthActivity(String auth_url, String redirect_uri, boolean useSDK,OauthRequestPermissionConfigParams oauthRequestPermissionConfigParams) {
        Intent intent=new Intent(context, AuthActivity.class);
        intent.putExtra("uri_auth",auth_url);
        intent.putExtra("redirect_uri_auth",redirect_uri);
        if(oauthRequestPermissionConfigParams!=null) {
            intent.putExtra("config_sdk_params",oauthRequestPermissionConfigParams);
        }
        intent.putExtra("use_sdk_oauth",useSDK);
        // Required by Android when starting an activity from a non-Activity context, as the
        // application context passed to super by getInstance is.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Used for Dropbox, which needs no extra parameter or permission config; its state is the
     * value passed as scope.
     */
    private OauthTokenClient buildConfig(String client_id, String redirect_uri, String client_secret, String authorization_url, String accessTokenUri, String scope, OauthRequestPermissionConfigParams oauthRequestPermissionConfigParams) {
        OauthTokenClient.Builder builder=OauthTokenClient.Builder.create();
        builder.setClientId(client_id);
        builder.setClientSecret(client_secret);
        builder.setRedirectUri(redirect_uri);
        builder.setAuthorizationUrl(authorization_url);
        builder.setTokenUrl(accessTokenUri);
        builder.setState(scope);
        builder.setPermissionConfig(oauthRequestPermissionConfigParams);
        return builder.build();
    }

    /**
     * Unlike buildConfig, this sets a separate state, a scope and an extra parameter key; Google
     * Drive and OneDrive both pass null as state here.
     */
    private OauthTokenClient buildFullConfig(String client_id,
                                             String redirect_uri,
                                             String client_secret,
                                             String authorization_url,
                                             String accessTokenUri,
                                             String state,
                                             String scope,
                                             String extraParamKey,OauthRequestPermissionConfigParams oauthRequestPermissionConfigParams) {
        OauthTokenClient.Builder builder=OauthTokenClient.Builder.create();
        builder.setClientId(client_id);
        builder.setClientSecret(client_secret);
        builder.setRedirectUri(redirect_uri);
        builder.setAuthorizationUrl(authorization_url);
        builder.setState(state);
        builder.setTokenUrl(accessTokenUri);
        builder.setScope(scope);
        builder.setExtraParamKey(extraParamKey);
        builder.setPermissionConfig(oauthRequestPermissionConfigParams);
        return builder.build();
    }

    private String getTokenEndpoint(int status) {
        String tokenUri="";
        switch (status){
            case 1:
                tokenUri=ServiceFactory.DROPBOX_TOKEN;
                break;
            case 2:
                tokenUri=ServiceFactory.ONEDRIVE_TOKEN;
                break;
            case 3:
                tokenUri=ServiceFactory.GOOGLE_TOKEN;
                break;

        }
        return tokenUri;
    }

    /**
     * Created on first call with ACCEPT_ALL, so cookies from any host are stored; later calls
     * return the same manager.
     */
    public CookieManager getCookieManager() {
        if(cookieManager ==null){
            cookieManager =new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        }
        return cookieManager;
    }

    public TransferManager getOauthManager() {
        return oauthManager;
    }

    /**
     * Returns this so configure calls can be chained; the scope argument ends up as the OAuth
     * state (see buildConfig).
     */
    public CloudAccountManager configureDropbox(String app_key, String redirect_uri, String app_secret, String scope) {
        dropboxConfig=buildConfig(app_key,redirect_uri,app_secret, getAuthEndpoint(1), getTokenEndpoint(1),scope,null);
        return this;
    }

    /**
     * The prompt value becomes the extra parameter key, and the scope always comes from
     * CloudHelper.driveScope().
     */
    public CloudAccountManager configureGoogleDrive(String client_id, String redirect_uri, String app_secret, String access_type, String prompt,OauthRequestPermissionConfigParams oauthRequestPermissionConfigParams) {
        googleDriveConfig=buildFullConfig(client_id,redirect_uri,app_secret,getAuthEndpoint(3),getTokenEndpoint(3),null, CloudHelper.driveScope(),prompt,oauthRequestPermissionConfigParams);
        return this;
    }

    /**
     * Scope always comes from CloudHelper.oneDriveScope(); no extra key or permission config is
     * set.
     */
    public CloudAccountManager configureOneDrive(String client_id, String redirect_uri, String app_secret, String access_type) {
        oneDriveConfig=buildFullConfig(client_id,redirect_uri,app_secret,getAuthEndpoint(2),getTokenEndpoint(2),null, CloudHelper.oneDriveScope(),null,null);
        return this;
    }

    /**
     * Subscribes to loadAccounts at once. For each stored session it picks the config by status,
     * rebuilds an OauthSession and CloudService, and registers the service under the account id. A
     * config set after the load emits is not seen by these sessions.
     */
    @SuppressLint("CheckResult")
    public CloudAccountManager setRepository(AccountRepository repository) {
        this.repository = repository;

        this.repository.loadAccounts().subscribe(new io.reactivex.functions.Consumer<List<CloudServiceSession>>() {
            @Override
            public void accept(final List<CloudServiceSession> cloudServiceSessions) throws Exception {
                try{
                    // The loaded list replaces any in-memory list, including sessions added by a
                    // login that finished before the load emitted.
                    accounts = cloudServiceSessions;
                    for (final CloudServiceSession cloudServiceSession : accounts) {
                        OauthTokenClient oauthTokenClientCurrentConfig = null;
                        switch (cloudServiceSession.getStatus()){
                            case 1:
                                oauthTokenClientCurrentConfig =dropboxConfig;
                                break;
                            case 2:
                                oauthTokenClientCurrentConfig =oneDriveConfig;
                                break;
                            case 3:
                                oauthTokenClientCurrentConfig =googleDriveConfig;
                                break;
                        }
                        // Restores the saved access and refresh tokens together with the config
                        // that matches the session's status.
                        final OauthSession oauthSession=new OauthSession(cloudServiceSession.getAccessToken().getService_access_token(), oauthTokenClientCurrentConfig,cloudServiceSession.getAccessToken().getRefresh_token());
                        // Refreshed tokens go to AccessTokenConsumer with this session, as
                        // onRedirect does with its inline consumer.
                        oauthSession.getTokenSubject().subscribe(new AccessTokenConsumer(CloudAccountManager.this, cloudServiceSession));

                        ServiceFactory serviceFactory= ServiceFactory.createForType(cloudServiceSession.getStatus());
                        serviceFactory.setSession(oauthSession);
                        final CloudService cloudService=serviceFactory.buildStorage();
                        if(cloudService instanceof GoogleDriveCloudService){
                            ((GoogleDriveCloudService) cloudService).setExportMimeTypes(
                                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                                    "image/jpeg",
                                    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                            );
                        }
                        if(clientsByAccount ==null) {
                            clientsByAccount =new HashMap<>();
                        }
                        // Each branch comes down to a plain put: a later session with the same id
                        // replaces the earlier client, and a status outside 1 to 3 adds no map
                        // entry.
                        switch (cloudServiceSession.getStatus()){
                            case 1:
                                if(clientsByAccount.containsKey(cloudServiceSession.getAccountId())){
                                    clientsByAccount.remove(cloudServiceSession.getAccountId());
                                    clientsByAccount.put(cloudServiceSession.getAccountId(),cloudService);
                                }else {
                                    clientsByAccount.put(cloudServiceSession.getAccountId(),cloudService);
                                }
                                break;
                            case 2:
                                if(clientsByAccount.containsKey(cloudServiceSession.getAccountId())){
                                    clientsByAccount.remove(cloudServiceSession.getAccountId());
                                    clientsByAccount.put(cloudServiceSession.getAccountId(),cloudService);
                                }else {
                                    clientsByAccount.put(cloudServiceSession.getAccountId(),cloudService);
                                }
                                break;
                            case 3:
                                if(clientsByAccount.containsKey(cloudServiceSession.getAccountId())){
                                    clientsByAccount.remove(cloudServiceSession.getAccountId());
                                    clientsByAccount.put(cloudServiceSession.getAccountId(),cloudService);
                                }else {
                                    clientsByAccount.put(cloudServiceSession.getAccountId(),cloudService);
                                }
                                break;
                        }
                    }
                }catch (Exception e){
                    // A failure on any one session discards every loaded account and clears the
                    // whole store, not only the failing entry.
                    accounts=new ArrayList<>();
                    CloudAccountManager.this.repository.clearAccounts().subscribe();
                }
            }
        });
        return this;
    }

    /**
     * Builds the transfer manager with this instance; getOauthManager and removeItemFromAccount
     * depend on this having run.
     */
    public CloudAccountManager initOauthManager(final BaseCloudDownloadTask cloudDownloadTask, final TransferSettings transferSettings) {
        oauthManager =TransferManager.getInstance(context11,this,cloudDownloadTask,transferSettings);
        return this;
    }



    /**
     * Reads the code and state from the redirect URI, checks the state, then exchanges the code
     * for a token; every outcome reaches the delegate set by startLogin.
     */
    @Override
    public void onRedirect(Uri data) {
        if(delegate!=null){
            delegate.onStart();
        }

        AuthRequest authRequest = new AuthRequest();
        authRequest.setCode(data.getQueryParameter("code"));
        String state = data.getQueryParameter("state");
        // The returned state is checked against the sent one before it is used for the token request.
        if (!currentConfig.checkState(state)) {
            onSessionReady(new ProgressState("state mismatch", 5));
            return;
        }
        authRequest.setState(state);
        // Stays null when the URI carries no code_verifier, since getQueryParameter returns null
        // for a missing key.
        String codeVerifier = null;
        try {
            codeVerifier=data.getQueryParameter("code_verifier");
        }catch (Exception e){

        }

        //inizio creazione nuova sessione

        // The session is built off the main thread, because it waits for the user info; the
        // delegate still hears of the outcome on the main thread.
        currentConfig.requestAccessToken(authRequest.getCode(), authRequest.getState(),codeVerifier)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(new SingleObserver<AccessServiceTokenData>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                    }

                    @Override
                    public void onSuccess(final AccessServiceTokenData accessServiceTokenData) {
                        // With no delegate the token is dropped: no session, client or repository
                        // row is created.
                        if(delegate!=null) {//inizio operazioni asincrone per creare la sessione dell'account
                            if(clientsByAccount ==null) {
                                clientsByAccount =new HashMap<>();
                            }
                            // Like holder below, a one-element array lets the inner classes read a
                            // value that this method assigns later, which a reassigned plain local
                            // could not.
                            final String[] accountId={""};
                            final CloudServiceSession cloudServiceSession = new CloudServiceSession();
                            cloudServiceSession.setAccountId("");
                            cloudServiceSession.setStatus(status);
                            cloudServiceSession.setAccessToken(accessServiceTokenData);

                            // The new session is tied to currentConfig, the same config used for
                            // the exchange.
                            OauthSession oauthSession=new OauthSession(accessServiceTokenData.getService_access_token(), currentConfig,accessServiceTokenData.getRefresh_token());
                            ServiceFactory serviceFactory=ServiceFactory.createForType(status);
                            serviceFactory.setSession(oauthSession);
                            serviceFactory.setHttpClient(httpClient);
                            final CloudService cloudService=serviceFactory.buildStorage();
                            if(cloudService instanceof GoogleDriveCloudService){
                                ((GoogleDriveCloudService) cloudService).setExportMimeTypes(
                                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                                        "image/jpeg",
                                        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                                );
                            }

                            if(accounts ==null) {
                                accounts =new ArrayList<>();
                            }

                            // Both calls block this io thread until the user info arrives; an
                            // error thrown here ends the method before anything is saved.
                            final CloudServiceUserInfoModel userInfo = cloudService.getUserInfo().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                    .blockingGet();
                            cloudServiceSession.setUserInfo(userInfo);
                            final CloudServiceUserInfoModel accountInfo=cloudService.getUserInfo().subscribeOn(io.reactivex.schedulers.Schedulers.io()).blockingGet();

                            switch (status){
                                case 1:
                                    accountId[0] =userInfo.getEmail()+"_DropBox";
                                    // The old client is dropped now, but the new one is added only
                                    // after insertAccount completes, so getClient returns null for
                                    // this id in between.
                                    if(clientsByAccount.containsKey(accountId[0])){
                                        clientsByAccount.remove(accountId[0]);
                                    }
                                    break;
                                case 2:
                                    accountId[0] =accountInfo.getAccount_id()+"_OneDrive";
                                    if(clientsByAccount.containsKey(accountId[0])){
                                        clientsByAccount.remove(accountId[0]);

                                    }
                                    break;
                                case 3:
                                    accountId[0] =userInfo.getEmail()+"_GoogleDrive";
                                    if(clientsByAccount.containsKey(accountId[0])){
                                        clientsByAccount.remove(accountId[0]);
                                    }
                                    break;
                            }
                            cloudServiceSession.setAccountId(accountId[0]);
                            final SessionHolder[] holder = new SessionHolder[1];
                            // On every refreshed token, the new token is written into the session
                            // and persisted, then published with id 2.
                            oauthSession.getTokenSubject().subscribe(new io.reactivex.functions.Consumer<String>() {
                                @Override
                                public void accept(String s) throws Exception {
                                    cloudServiceSession.getAccessToken().setService_access_token(s);
                                    holder[0] =new SessionHolder();
                                    // 2 = token updated
                                    holder[0].setId(2);
                                    holder[0].setSession(cloudServiceSession);
                                    repository.updateAccount(cloudServiceSession).subscribe();
                                    tokenSubject.onNext(holder[0]);
                                }
                            });

                            // Success runs on the main thread, in this order: list update, client
                            // registration, the delegate's onAccessTokenReceived, then the id 1
                            // event.
                            repository.insertAccount(cloudServiceSession)
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe(new io.reactivex.functions.Action() {// aggiungi account nella lsita account, aggiungi il service ed esegui il callback finale di completamento
                                        @Override
                                        public void run() throws Exception {
                                            // a re-linked account takes the place of its old entry, as in the store
                                            for (CloudServiceSession old : new ArrayList<>(accounts)) {
                                                // Matched with equals, so an id differing only in
                                                // case stays in the list, although findAccount would
                                                // treat both as one.
                                                if (accountId[0].equals(old.getAccountId())) {
                                                    accounts.remove(old);
                                                }
                                            }
                                            accounts.add(cloudServiceSession);
                                            clientsByAccount.put(accountId[0],cloudService);
                                            delegate.onAccessTokenReceived(accessServiceTokenData);
                                            SessionHolder holder=new SessionHolder();
                                            holder.setSession(cloudServiceSession);
                                            // 1 = session started
                                            holder.setId(1);
                                            tokenSubject.onNext(holder);
                                        }
                                    }, new io.reactivex.functions.Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {
                                            //error on save the session
                                           if(delegate!=null){
                                               delegate.onSessionError(new ProgressState("Errore recupero access token", 5));
                                           }
                                        }
                                    });

                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Token exchange failures are reported on the main thread with code 5, the
                        // same message as a failed save.
                        io.reactivex.android.schedulers.AndroidSchedulers.mainThread().scheduleDirect(() -> {
                            if(delegate!=null){
                                delegate.onSessionError(new ProgressState("Errore recupero access token", 5));
                            }
                        });
                    }
                });
    }



    /**
     * Forwards every progress state to delegate.onSessionError, so the state mismatch in
     * onRedirect reaches the delegate as an error with code 5.
     */
    @Override
    public void onSessionReady(ProgressState progressState) {
        if(delegate !=null){
            delegate.onSessionError(progressState);
        }
    }

    /**
     * Exposes the subject typed as an Observable, so callers only subscribe.
     */
    public Observable<SessionHolder> getTokenStream() {
        return tokenSubject;
    }

    /**
     * Replaces the delegate, status and config on each call, so a redirect is matched to the most
     * recent login.
     */
    public void startLogin( String baseUrl,final int status, SessionListener sessionListener) {
        delegate = sessionListener;
        this.status = status;
        currentConfig =null;

        switch (status){
            case 1:
                currentConfig =dropboxConfig;
                break;
            case 2:
                currentConfig =oneDriveConfig;
                break;
            case 3:
                currentConfig =googleDriveConfig;
                break;

        }

        // The SDK flag is true only for status 3.
        startAuthActivity(currentConfig.buildAuthorizationUrl(status), currentConfig.getRedirectUri(), status == 3, currentConfig.getPermissionConfig());
    }

    /**
     * Forwards the task to driveManager.addItem; initDriveManager must have run first, or
     * driveManager is null.
     */
    public Single<Boolean> removeItem(DownloadTask downloadTask) {
        return driveManager.addItem(downloadTask);
    }

    /**
     * Forwards the task to oauthManager.addItem; initOauthManager must have run first.
     */
    public Single<Boolean> removeItemFromAccount(UploadTask task) {
        return oauthManager.addItem(task);
    }

    /**
     * Returns the singleton as a RedirectListener; the context matters only if no instance exists
     * yet.
     */
    public RedirectListener obtainInstance(Context context) {
        return CloudAccountManager.getInstance(context);
    }

    /**
     * The in-memory list, the client map and the stream change only after the repository delete
     * completes.
     */
    public void deleteAccount(final CloudServiceSession cloudServiceSession) {
        // The delete is subscribed on an io thread, so the list and map changes and the id 3 event
        // happen off the main thread.
        repository.deleteAccountEntry(cloudServiceSession).doOnComplete(new io.reactivex.functions.Action() {
            @Override
            public void run() throws Exception {
                final SessionHolder sessionHolder=new SessionHolder();
                sessionHolder.setSession(cloudServiceSession);
                // 3 = session lost
                sessionHolder.setId(3);
                // Looked up ignoring case, while the map removal below uses the exact id.
                CloudServiceSession toDelete=findAccount(cloudServiceSession.getAccountId());
                accounts.remove(toDelete);
                clientsByAccount.remove(cloudServiceSession.getAccountId());
                tokenSubject.onNext(sessionHolder);
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
    }

    /**
     * Builds the download manager with this instance; removeItem and getDriveManager need it.
     */
    public void initDriveManager(BaseDownloadTask driveConfig,TransferSettings transferSettings) {
        driveManager= DownloadManager.getInstance(context11,this,driveConfig,transferSettings);
    }

    public CloudServiceSession findAccount(String key) {
        for (CloudServiceSession session : accounts) {
            if(session.getAccountId().equalsIgnoreCase(key)){
                return session;
            }
        }
        return null;
    }

    /**
     * Wraps the current list object, so a subscriber sees later changes to it but not a list
     * replaced by a later load.
     */
    public Single<List<CloudServiceSession>> getAccounts() {
        return Single.just(accounts);
    }

    /**
     * Finds the session by id ignoring case and returns the client stored under that session's own
     * id. The client may be null while a re-login is saving; throws when no session matches.
     */
    public CloudService getClient(CloudServiceSession cloudServiceSession) throws Exception {

        for(int i=0;i<accounts.size();i++) {
            if(accounts.get(i).getAccountId().equalsIgnoreCase(cloudServiceSession.getAccountId())) {
                return clientsByAccount.get(accounts.get(i).getAccountId());
            }
        }
        throw new Exception("account not available");
    }

    public DownloadManager getDriveManager() {
        return driveManager;
    }

    public int getAccountCount() {
        return accounts.size();
    }
}
