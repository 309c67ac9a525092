/*
 * Hosts the app's single screen, with three Conductor routers: the main content (browser or
 * transfer list), a playlist overlay and referral dialogs. It also ties ads, consent and purchases
 * to the lifecycle. onCreate starts the consent SDK, builds the consent listener, creates the
 * AdManager presenter, binds views and then sets up the routers. The browser controller is only
 * set once the presenter reports onStartupDone or the consent screen returns a result. Controllers
 * call back through the host overrides, most of which forward to presenter. lockSubject and
 * configurationSubject are shared streams that controllers observe; presenter is cleared in
 * onDestroy.
 */
package it.ixnenex.tdownloader;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.bluelinelabs.conductor.Conductor;
import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler;
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler;
import com.mobfox.android.MobfoxSDK;
import com.ogury.cm.OguryChoiceManager;
import com.ogury.cm.OguryConsentListener;
import com.ogury.core.OguryError;
import com.ogury.sdk.Ogury;
import com.ogury.sdk.OguryConfiguration;

import com.orhanobut.logger.Logger;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.Observable;

import io.presage.Presage;
import io.realm.exceptions.RealmError;
import io.realm.Realm;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.CrashReporter;
import it.ixnenex.IntroAppActivity;
import it.ixnenex.PlayServicesChecker;
import it.ixnenex.PurchaseManager;
import it.ixnenex.ReferralManager;
import it.ixnenex.amerigo.R;
import it.ixnenex.isgdpr.ConsentManager;
import it.ixnenex.isgdpr.ISGDPRDefaultConsentActivity;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.abstractclass.BaseMasterSectionMenuViewController;
import it.ixnenex.tdownloader.askreview.AskReviewAppViewController;
import it.ixnenex.tdownloader.browser.BrowserViewController;
import it.ixnenex.tdownloader.download2.ActivityLauncher;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.migrationdatastorage.MigrationDataStorageActivity;
import it.ixnenex.tdownloader.playlists.PlayListTracksViewControllerDismissable;
import it.ixnenex.tdownloader.playlists.PlayableSource;
import it.ixnenex.tdownloader.referral.ReferralAcquiredUpdateController;
import it.ixnenex.tdownloader.referral.ReferralAskController;
import it.ixnenex.tdownloader.services.BackgroundAudioService;
import it.ixnenex.tdownloader.transferfiles.TransferFilesViewController;
import it.ixnenex.tdownloader.ui.ToolbarHost;

import java.util.ArrayList;
import java.util.Date;

import okhttp3.OkHttpClient;

/**
 * Most overrides below are host or AdManager callbacks that just forward to presenter, the
 * AdManager built in onCreate; several check it for null because posted runnables and listener
 * callbacks can run after onDestroy cleared it.
 */
public class MainRouterActivity extends AppCompatActivity implements ToolbarHost, BaseController.ControllerHost, AdManager.AdManagerListener {

    /**
     * Each of these three containers backs one router attached in setupRouters; the playlist
     * container is also given to the presenter in onCreate.
     */
    @BindView(R.id.fl_root_container)
    FrameLayout flRootContainer;
    @BindView(R.id.fl_playList_root_container)
    FrameLayout clPlayListRootContainer;
    @BindView(R.id.fl_referral_root_container)
    FrameLayout flReferralRootContainer;
    /**
     * contentRouter holds the main stack rooted at the browser ("browser_tag") or transfer list
     * ("trasnfer_tag"); playListRouter's root is always set with the tag "PlayListViewController",
     * which every lookup below relies on; referralRouter shows dialogs tagged "referral".
     */
    private Router contentRouter;
    private Router playListRouter;
    private Router referralRouter;

    /**
     * Visible while startup runs; showBrowser hides it.
     */
    @BindView(R.id.ll_loading_init_status)
    LinearLayout llLoadingInitStatus;

    /**
     * Toggled by setLoading.
     */
    @BindView(R.id.status_view)
    View statusView;
    @BindView(R.id.rl_adv_banner)
    RelativeLayout rlAdvBanner;

    /**
     * A PublishSubject, so a subscriber only sees configuration changes that happen after it
     * subscribes; fed by onConfigurationChanged.
     */
    private PublishSubject<Configuration> configurationSubject;
    /**
     * A ReplaySubject seeded with true in setupRouters; hideKeyboard emits true and onBackPressed2
     * emits false, and new subscribers receive every past value, ending with the current one.
     */
    private io.reactivex.subjects.ReplaySubject<Boolean> lockSubject;
    /**
     * Registered in onCreate and unregistered in both finish and onDestroy; the second unregister
     * throws and is swallowed.
     */
    private BroadcastReceiver shareLinkReceiver;
    private OguryConsentListener oguryConsentListener;
    /**
     * Last title passed to showMessage; refresh only resets the banner when it equals "browser",
     * ignoring case.
     */
    private String lastSelection;

    private ConfigManager browserManager;
    /**
     * Set when the intro screen is launched, so the next onResume skips onResumeAds once and
     * clears it.
     */
    private boolean tutorialShown;
    /**
     * Set when the consent screen returns "buy"; the next onResume clears it and calls
     * presenter.startPurchase.
     */
    private boolean purchasePending;
    /**
     * Mirrors the last value pushed to lockSubject, inverted: true after onBackPressed2, false
     * after hideKeyboard; isConnected returns it.
     */
    private boolean advLocked = false;
    private io.reactivex.disposables.Disposable lockSubscription;
    private BackgroundAudioService audioService;
    private ServiceConnection audioServiceConnection;
    /**
     * Only set to true inside onServiceConnected, and back to false on disconnect.
     */
    private boolean audioServiceBound;
    private AdManager presenter;
    /**
     * Becomes true once getRealm succeeds, so checkRealmMigration stops opening the database on
     * later resumes.
     */
    private boolean migrationChecked;

    /**
     * Reads the tutorial flag with default false; when it is unset, launches the intro and returns
     * true so onCreate skips the migration screen this time. The flag is not written here.
     */
    private boolean openTutorialIfFirstRun() {
        boolean hasShownTutorial = (boolean) PreferenceStore.getInstance(this, "tdownloader_preference").get("tdownloader_preference_shown_tutorial", Boolean.class, false);
        if (!hasShownTutorial) {
            tutorialShown = true;
            ActivityLauncher.launch(this, IntroAppActivity.class);
            return true;
        }
        return false;
    }

    private void openMigrationIfNeeded() {
        // A true result from resolveStorageMode opens the storage migration screen.
        if (StorageLocator.getInstance().resolveStorageMode()) {
            ActivityLauncher.launch(this, MigrationDataStorageActivity.class);
        }
    }

    /**
     * Runs on every onResume until it succeeds; any exception from getRealm is swallowed and the
     * check is retried on the next resume.
     */
    private void checkRealmMigration() {
        if (migrationChecked) {
            return;
        }
        try {
            Logger.d("REALM check migration in main router activity");
            TDownloadedApplication.getInstance().getRealm();
            migrationChecked = true;
        } catch (Exception ignored) {
        }
    }


    /**
     * Decides whether to push the review prompt, using counters kept in the
     * "tdownloader_preference" store, and returns true when it did. It is only reached from
     * showBrowser when the browser root is first set.
     */
    private boolean showRatingIfDue() {
        PreferenceStore store = PreferenceStore.getInstance(this, "tdownloader_preference");

        // The start counter defaults to 0; the rating timestamp and first-open time are read as
        // longs where 0 means "not yet".
        int startApp = (int) store.get("tdownloader_start_app_count", Integer.class, 0);
        long lastRatingDate = (long) store.get("tdownloader_last_show_rating_timestamp", Long.class);
        long firstTimeUsed = (long) store.get("tdownloader_first_open_app", Long.class);
        Boolean voted = (Boolean) store.get("tdownloader_user_voted_app", Boolean.class);
        Boolean dontShowAnymore = (Boolean) store.get("tdownloader_dont_show_anymore", Boolean.class, false);

        // A user who voted or chose not to be asked again is never prompted, and nothing is
        // updated.
        if (!voted && !dontShowAnymore) {
            long now = new Date().getTime();
            // The first pass records the first-open time, so the elapsed-day rules below count
            // from now.
            if (firstTimeUsed == 0) {
                store.put("tdownloader_first_open_app", now);
                firstTimeUsed = now;
            }
            // Starts are only counted until a prompt has been shown; once the timestamp is set the
            // counter stops growing.
            if (lastRatingDate == 0) {
                startApp++;
                store.put("tdownloader_start_app_count", startApp);
            }

            // First rule: at least 6 counted starts and 3 days (259,200,000 ms) since first open.
            // For example, a sixth start on day 4 prompts, while a sixth start on day 2 does not.
            // Each branch stores the time before prompting, which also switches later calls to the
            // repeat rule.
            if (startApp >= 6 && now - firstTimeUsed >= 1000 * 60 * 60 * 24 * 3 && lastRatingDate == 0) {
                store.put("tdownloader_last_show_rating_timestamp", now);
                showAskReview();
                return true;
            } else if (now - firstTimeUsed >= 1000 * 60 * 60 * 24 * 7 && lastRatingDate == 0) {
                store.put("tdownloader_last_show_rating_timestamp", now);
                showAskReview();
                return true;
            } else if (now - lastRatingDate >= 1000 * 60 * 60 * 24 * 7 && lastRatingDate > 0) {
                store.put("tdownloader_last_show_rating_timestamp", now);
                showAskReview();
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Reads the current intent, so onNewIntent calls setIntent before this. If it carries a "url"
     * extra, it is opened with ACTION_VIEW; the check runs on the computation scheduler and
     * startActivity is posted back to the main thread.
     */
    private void handleUrlIntent() {

        io.reactivex.Completable.fromAction(() -> {
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("url") != null) {

                io.reactivex.Completable.fromAction(() -> {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(getIntent().getExtras().getString("url")));
                    startActivity(i);

                }).subscribeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe();
            }
        }).subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe();
    }

    /**
     * Hands the launch intent to ReferralManager on the main-thread scheduler so invitation links
     * are processed.
     */
    private void handleLaunchIntent() {

        io.reactivex.Completable.fromAction(() -> {
            ReferralManager.getInstance(TDownloadedApplication.getInstance()).handleInvitationIntent(getIntent());
        }).subscribeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe();

    }

    /**
     * Builds the listener that onPurchaseProduct passes to OguryChoiceManager.ask; both callbacks
     * switch to the UI thread before touching the presenter or preferences.
     */
    private void createOguryListener() {

        oguryConsentListener = new OguryConsentListener() {
            @Override
            public void onComplete(OguryChoiceManager.Answer answer) {

                runOnUiThread(() -> {
                    try {
                        Logger.d("OGURY CONSENT COMPLETED: " + answer.name());
                        Log.d("OGURY", "gdpr answer: " + answer.name());
                        // Full or partial approval enables personalized consent, saves
                        // STATE_NOT_REQUIRED and restarts the presenter's startup ad check with
                        // consent. Refusal or no answer disables it but saves no consent state,
                        // and the refusal branch does nothing if presenter is already null.
                        switch (answer) {
                            case FULL_APPROVAL:
                            case PARTIAL_APPROVAL:
                                ConsentManager.getInstance(MainRouterActivity.this).setPersonalizedConsent(true);
                                AnalyticsTracker.getInstance(MainRouterActivity.this).logConsentGdprAccepted();
                                ConsentState.saveConsentState(MainRouterActivity.this, ConsentState.STATE_NOT_REQUIRED);
                                if (presenter != null) {
                                    presenter.setConsentPending(false);
                                    presenter.setGdprConsent(true);
                                    presenter.startupAdsCheck();
                                }
                                break;

                            case NO_ANSWER:
                            case REFUSAL:
                                if (presenter != null) {
                                    ConsentManager.getInstance(MainRouterActivity.this).setPersonalizedConsent(false);
                                    AnalyticsTracker.getInstance(MainRouterActivity.this).logConsentGdprNotAccepted();
                                    presenter.setConsentPending(false);
                                    presenter.setGdprConsent(false);
                                    presenter.startupAdsCheck();
                                }
                                break;
                        }
                    } catch (Error e) {
                        CrashReporter.logException(e);
                    }
                });
            }

            @Override
            public void onError(OguryError oguryError) {

                // On a consent error it starts Presage with the app id, saves STATE_UNKNOWN and
                // lets the presenter decide whether to show an interstitial.
                runOnUiThread(() -> {
                    try {
                        Presage.getInstance().start(getString(R.string.ogury_app_id), MainRouterActivity.this);
                        AnalyticsTracker.getInstance(MainRouterActivity.this).logConsentGdprError();
                        ConsentState.saveConsentState(MainRouterActivity.this, ConsentState.STATE_UNKNOWN);
                        if (presenter != null) {
                            presenter.checkPremiumThenInterstitial();
                        }
                    } catch (Exception ex) {
                        CrashReporter.logException(ex);
                    }
                });
            }
        };
    }


    /**
     * Binds with BIND_AUTO_CREATE so the service is created if it is not running; once connected,
     * the service is handed to PlayerManager. The connection is kept so onDestroy can unbind it.
     */
    private void bindAudioService() {

        if (!audioServiceBound) {
            audioServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    BackgroundAudioService.LocalBinder binder = (BackgroundAudioService.LocalBinder) service;
                    audioService = binder.getService();
                    audioServiceBound = true;
                    PlayerManager.getInstance(TDownloadedApplication.getAppContext()).setBackgroundService(audioService);
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    audioServiceBound = false;
                }
            };
            Intent it = new Intent(this, BackgroundAudioService.class);
            bindService(it, audioServiceConnection, BIND_AUTO_CREATE);
        }

    }

    /**
     * Sets the mediation provider before initializeSdk; the configuration is forwarded to the
     * presenter only if it still exists when initialization finishes.
     */
    private void initAppLovin() {
        AppLovinSdk.getInstance(this).setMediationProvider("max");
        AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                if (presenter != null) {
                    presenter.onApplovinInitialized(configuration);
                }
            }
        });
    }

    /**
     * Called from onCreate after ButterKnife.bind, because attaching routers needs the bound
     * containers.
     */
    private void setupRouters(Bundle savedInstanceState) {
        // Any cast session is dropped before the playlist router may be rebuilt below.
        PlayerManager.getInstance(TDownloadedApplication.getAppContext()).disconnectCast();

        bindAudioService();

        // On API 21 and later the layout extends behind the status bar while keeping stable
        // insets.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        AppContext.init(getApplication());

        // Both subjects are created here, so the streams returned by getConfigurationStream and
        // observeConnection exist only after onCreate has run.
        configurationSubject = PublishSubject.create();
        lockSubject = io.reactivex.subjects.ReplaySubject.create();
        lockSubject.onNext(true);
        // The content router restores its backstack from the saved state. When restoring with a
        // root already present, the root is replaced by a fresh browser controller whose config is
        // fetched at once.
        contentRouter = Conductor.attachRouter(this, flRootContainer, savedInstanceState);
        if (contentRouter.hasRootController() && savedInstanceState != null) {

            BrowserViewController vc = new BrowserViewController();

            RouterTransaction addTransaction = RouterTransaction.with(vc);
            addTransaction.tag("browser_tag");

            contentRouter.setRoot(addTransaction);
            ConfigManager.getInstance().fetchConfig(vc);

        }
        // Attached with null state, so the playlist overlay is never restored from saved state; it
        // is rebuilt below from PlayerManager's playlist id instead.
        playListRouter = Conductor.attachRouter(this, clPlayListRootContainer, null);
        referralRouter = Conductor.attachRouter(this, flReferralRootContainer, savedInstanceState);

        // The transfer-tasks action clears the task counters and shows transfers: as a section of
        // the existing root, which is cast to BaseMasterSectionMenuViewController, or as a new
        // root when the stack is empty.
        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("id.ixnenex.show_transfer_tasks")) {

            if (TDownloadedApplication.getInstance() != null && TDownloadedApplication.getInstance().getTaskManager() != null) {
                TDownloadedApplication.getInstance().getTaskManager().resetCounters();
            }

            if (contentRouter.getBackstack().size() > 0) {
                ((BaseMasterSectionMenuViewController) contentRouter.getBackstack().get(0).controller()).pushSectionController("trasnfer_tag", new TransferFilesViewController());
            } else {

                RouterTransaction trsTransaction = RouterTransaction.with(new TransferFilesViewController());
                trsTransaction.tag("trasnfer_tag");
                contentRouter.setRoot(trsTransaction);
            }

        } else if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("id.ixnenex.show_playlist")) {

            // The show-playlist action updates an existing playlist controller with the source
            // from the intent, or creates one with vertical push and pop animations.
            if (playListRouter.hasRootController()) {
                try {
                    PlayListTracksViewControllerDismissable playListViewController = (PlayListTracksViewControllerDismissable) playListRouter.getControllerWithTag("PlayListViewController");
                    if (playListViewController != null) {
                        playListViewController.setSourceTag(getIntent().getStringExtra("extra_source_playlist"));
                        playListViewController.applySourceTag(getIntent().getStringExtra("extra_source_playlist"));
                        playListViewController.refreshPlaybackUi();
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            } else {

                PlayListTracksViewControllerDismissable playListController = new PlayListTracksViewControllerDismissable();
                playListController.setSourceTag(getIntent().getStringExtra("extra_source_playlist"));
                RouterTransaction playListTransaction = RouterTransaction.with(playListController).pushChangeHandler(new VerticalChangeHandler()).popChangeHandler(new VerticalChangeHandler());
                playListTransaction.tag("PlayListViewController");
                playListRouter.setRoot(playListTransaction);

            }
        }


        // An active playlist id in PlayerManager sets a new playlist root, replacing anything the
        // show-playlist branch just set.
        if (PlayerManager.getInstance(TDownloadedApplication.getAppContext()).getPlaylistId() != null) {
            PlayListTracksViewControllerDismissable controller = new PlayListTracksViewControllerDismissable();
            controller.setSourceTag(PlayerManager.getInstance(TDownloadedApplication.getAppContext()).getPlaylistId());
            RouterTransaction playListTransaction = RouterTransaction.with(controller).pushChangeHandler(new VerticalChangeHandler());
            playListTransaction.tag("PlayListViewController");
            playListRouter.setRoot(playListTransaction);
        }
    }


    /**
     * Reached from onStartupDone and after the consent result. It always hides the loading view
     * but adds the browser only when the router has no root and is still attached, so repeated
     * calls do not stack browsers. The rating check runs only on that first set.
     */
    private void showBrowser() {
        Logger.d("INIT BROWSER");
        llLoadingInitStatus.setVisibility(View.GONE);
        if (!contentRouter.hasRootController() && contentRouter.getActivity() != null) {
            BrowserViewController vc = new BrowserViewController();

            RouterTransaction addTransaction = RouterTransaction.with(vc);
            addTransaction.tag("browser_tag");

            contentRouter.setRoot(addTransaction);
            browserManager.fetchConfig(vc);

            showRatingIfDue();
        }

    }

    private void startOgury() {
        Ogury.start(new OguryConfiguration.Builder(this, getString(R.string.ogury_app_id)).build());
    }

    /**
     * Listens for "amerigo_choose_app_share_link" broadcasts, takes the value of the first extra
     * as the chosen ComponentName and logs its package. Any failure, such as no extras, is
     * swallowed.
     */
    private void registerShareReceiver() {

        shareLinkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {

                    final String message = intent.getStringExtra("message");
                    final ComponentName chosenComponent = (ComponentName) intent.getExtras().get(
                            (String) intent.getExtras().keySet().toArray()[0]);
                    AnalyticsTracker.getInstance(MainRouterActivity.this).logReferralAppChosen(chosenComponent.getPackageName());

                } catch (Exception ignored) {

                }
            }
        };
        registerReceiver(shareLinkReceiver, new IntentFilter("amerigo_choose_app_share_link"));
    }

    /**
     * Shows the referral prompt only when no referral dialog is present. setPopsLastView(true)
     * lets popping the last controller remove its view, so back fully dismisses the dialog.
     */
    private void showReferralAsk() {
        try {
            ReferralAskController controller = new ReferralAskController();

            if (!referralRouter.hasRootController()) {
                referralRouter.setPopsLastView(true);
                referralRouter.setRoot(RouterTransaction.with(controller)
                        .pushChangeHandler(new VerticalChangeHandler(false))
                        .popChangeHandler(new FadeChangeHandler())
                        .tag("referral"));
            }
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    /**
     * Delayed 500 ms on the root container; the router is checked again inside because the
     * activity may have gone in the meantime.
     */
    private void showAskReview() {
        flRootContainer.postDelayed(() -> {

            if (contentRouter != null && contentRouter.getActivity() != null) {
                AskReviewAppViewController reviewController = new AskReviewAppViewController();

                contentRouter.pushController(RouterTransaction.with(reviewController)
                        .popChangeHandler(new VerticalChangeHandler())
                        .pushChangeHandler(new VerticalChangeHandler())
                        .tag("askReview"));
            }
        }, 500);

    }

    /**
     * Called on every onResume and disposed in onStop. Each purchase emission asks the presenter
     * to re-evaluate the banner.
     */
    private void subscribeToLock() {

        lockSubscription = PurchaseManager.getInstance().getPurchaseSubject().subscribe(purchases -> {
            if (presenter != null) {
                presenter.initBannerIfNeeded();
            }
        });
    }

    public Observable<Configuration> getConfigurationStream() {
        return configurationSubject;
    }


    /**
     * Pops the playlist and also clears the container's views, so no leftover view stays over the
     * content.
     */
    public void closePlayList() {
        Logger.d("popup and clean");
        playListRouter.popCurrentController();
        clPlayListRootContainer.removeAllViews();
    }

    /**
     * With no playlist open, it creates the controller, sets it as root and only then configures
     * it and starts the selected track. Otherwise it reuses the tagged controller, replaces its
     * tracks and plays the new index. The HTTP client is only replaced when one is given.
     */
    public void showPlayList(ArrayList<PlayableSource> audios, int indexSelected, String title, OkHttpClient okHttpClient, String url, String source, String playListId) {
        AnalyticsTracker.getInstance(this).logStartPlaylist();
        if (!playListRouter.hasRootController()) {

            PlayListTracksViewControllerDismissable controller = new PlayListTracksViewControllerDismissable(audios, indexSelected, title, source);
            RouterTransaction playListTransaction = RouterTransaction.with(controller).pushChangeHandler(new VerticalChangeHandler(300));
            playListTransaction.tag("PlayListViewController");
            playListRouter.setRoot(playListTransaction);
            if (okHttpClient != null) {
                controller.setHttpClient(okHttpClient);
            }
            controller.applySourceTag(source);
            controller.setPlaylistId(playListId);
            controller.playTrackAt(indexSelected, url);
        } else {
            PlayListTracksViewControllerDismissable controller = (PlayListTracksViewControllerDismissable) playListRouter.getControllerWithTag("PlayListViewController");

            if (controller != null) {
                if (okHttpClient != null) {
                    controller.setHttpClient(okHttpClient);
                }
                controller.updatePlaylist(audios, title, indexSelected);
                controller.setSourceTag(source);
                controller.applySourceTag(source);
                controller.setPlaylistId(playListId);
                controller.playTrackAt(indexSelected, url);
            }

        }
    }

    /**
     * Unlike showReferralAsk, this always replaces the referral root, so a reward message covers
     * any open referral prompt.
     */
    @Override
    public void onReferralReward(Integer referralsAcquired) {
        try {
            ReferralAcquiredUpdateController controller = new ReferralAcquiredUpdateController(referralsAcquired);

            referralRouter.setPopsLastView(true);
            referralRouter.setRoot(RouterTransaction.with(controller)
                    .pushChangeHandler(new VerticalChangeHandler(false))
                    .popChangeHandler(new FadeChangeHandler())
                    .tag("referral"));
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    @Override
    public void hideProgress() {
        if (presenter != null) {
            presenter.initBannerIfNeeded();
        }
    }

    /**
     * Shows statusView while loading is true and removes it from layout otherwise.
     */
    @Override
    public void setLoading(boolean loading) {
        if (!loading) {
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setActionCallback(BaseController.ActionCallback callback) {
        if (presenter != null) {
            presenter.setRewardCallback(callback);
        }
    }

    /**
     * Interstitials are destroyed before the activity finishes; unregistering is guarded because
     * onDestroy unregisters again.
     */
    @Override
    public void finish() {
        InterstitialAdManager.getInstance(this).destroyAllAds();

        try {
            unregisterReceiver(shareLinkReceiver);
        } catch (Exception ignored) {
        }
        super.finish();
    }

    @Override
    public void showProgress() {
        presenter.showInterstitial(InterstitialAdManager.DEFAULT_PLACEMENT);
    }

    @Override
    public ActionBar getSupportActionBar() {
        return super.getSupportActionBar();
    }

    /**
     * With no products to sell, it runs the consent flow without a price.
     */
    @Override
    public void onStartupNoProducts() {
        onPurchaseProduct(null);
    }

    /**
     * Sets advLocked and emits false on lockSubject, which hideKeyboard undoes.
     */
    @Override
    public void onBackPressed2() {
        Logger.d("LOCK ADV");
        this.advLocked = true;
        lockSubject.onNext(false);

    }

    @Override
    public void onStartupDone() {
        Logger.d("initapp browsercontroller: " + new Date().getTime());
        showBrowser();
    }

    @Override
    public void showEmptyState() {
        if (presenter != null) {
            presenter.resetBanner();
        }
    }

    /**
     * After 300 ms on the main looper it shows consent. When PlayServicesChecker reports the
     * feature disabled, the app's own consent screen opens with request code 11000, carrying the
     * price if one is given; otherwise the SDK consent dialog is asked with the listener from
     * createOguryListener. NoClassDefFoundError and UnsatisfiedLinkError are caught too, so a
     * missing SDK class or native library is reported instead of crashing.
     */
    @Override
    @SuppressLint("CheckResult")
    public void onPurchaseProduct(String price) {

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {

                if (PlayServicesChecker.getInstance().isFeatureDisabled()) {
                    final Intent intent = new Intent(MainRouterActivity.this, ISGDPRDefaultConsentActivity.class);
                    intent.putExtra("url", "http://consent-service.example/consent.html");
                    intent.putExtra("redirect", "isgdpr://");
                    intent.putExtra("fromSettings", false);
                    if (price != null) {
                        intent.putExtra("appPrice", price);
                    }
                    MainRouterActivity.this.startActivityForResult(intent, 11000);
                } else {

                    Logger.d("must show conset dialog");

                    if (oguryConsentListener != null) {
                        OguryChoiceManager.ask(this, oguryConsentListener);
                    }

                }
            } catch (NoClassDefFoundError | UnsatisfiedLinkError | Exception e2) {
                CrashReporter.logException(e2);
            }

        }, 300);
    }

    /**
     * Clears advLocked and emits true on lockSubject, the value setupRouters seeds it with.
     */
    @Override
    public void hideKeyboard() {
        Logger.d("UNLOCK ADV");
        this.advLocked = false;
        lockSubject.onNext(true);


    }


    /**
     * Request 11000 is the consent screen. "buy" marks a purchase pending, which onResume starts.
     * "denied" saves STATE_REJECTED. Any other result counts as accepted. A cancelled screen saves
     * STATE_UNKNOWN and lets the presenter check for an interstitial. Every 11000 result then
     * shows the browser. Request 5009 goes to PurchaseManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(requestCode + " , " + resultCode);

        if (requestCode == 11000) {


            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                if (result.equalsIgnoreCase("buy")) {
                    AnalyticsTracker.getInstance(this).logConsentGdprBuy();
                    purchasePending = true;
                    presenter.setConsentPending(true);
                    presenter.checkPremiumThenInterstitial();
                } else if (result.equalsIgnoreCase("denied")) {
                    AnalyticsTracker.getInstance(this).logConsentGdprNotAccepted();
                    ConsentState.saveConsentState(this, ConsentState.STATE_REJECTED);
                    presenter.setConsentPending(false);
                    presenter.setGdprConsent(false);
                } else {

                    AnalyticsTracker.getInstance(this).logConsentGdprAccepted();

                    ConsentState.saveConsentState(this, ConsentState.STATE_NOT_REQUIRED);


                    presenter.setConsentPending(false);

                }

            } else {
                AnalyticsTracker.getInstance(this).logConsentGdprError();
                ConsentState.saveConsentState(this, ConsentState.STATE_UNKNOWN);
                presenter.checkPremiumThenInterstitial();
            }

            showBrowser();
        } else if (requestCode == 5009) {
            PurchaseManager.getInstance().onActivityIntent(data);
        }
    }


    /**
     * Back is routed to the playlist first, then referral dialogs, then content. A full-screen
     * player collapses and stops there. A transitioning one swallows the press. A maximized one
     * lets the press fall through. Otherwise the player collapses, a referral dialog may still
     * close, but the content router is skipped. So while a non-maximized playlist is open, back
     * never leaves the activity.
     */
    @Override
    public void onBackPressed() {

        boolean playListBack = true;
        if (playListRouter.hasRootController()) {
            PlayListTracksViewControllerDismissable controller = (PlayListTracksViewControllerDismissable) playListRouter.getControllerWithTag("PlayListViewController");
            if (controller == null) {
                playListBack = false;
                return;
            } else if (controller.isFullScreenMode()) {
                controller.collapseFromFullScreen();
                return;
            } else if (controller.isTransitioning()) {
                playListBack = false;
                return;
            } else if (controller.isDraggableMaximized()) {
                // back goes on to the content router
            } else {
                playListBack = false;
                controller.collapseFromFullScreen();
            }


        } else {
            playListBack = false;
        }

        if (referralRouter.handleBack()) {
            return;
        }
        if (playListBack || !playListRouter.hasRootController()) {
            boolean backControllerContent = contentRouter.handleBack();

            if (!backControllerContent) {
                super.onBackPressed();
            }

        }
    }

    /**
     * Only called for configuration changes the activity handles itself rather than being
     * recreated; each is pushed to configurationSubject.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.d("CHANGED");

        configurationSubject.onNext(newConfig);
    }

    /**
     * The order matters: the layout must be set before ButterKnife.bind, and the presenter gets
     * its containers only after binding. setupRouters also needs the bound views. Startup time up
     * to the share receiver is logged as "diff init time".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long start = System.currentTimeMillis();

        setContentView(R.layout.main_router_activity);

        startOgury();
        createOguryListener();
        presenter = new AdManager(this);
        ButterKnife.bind(this);

        presenter.startAds();
        presenter.setContainers(rlAdvBanner, clPlayListRootContainer);
        handleLaunchIntent();
        setupRouters(savedInstanceState);
        handleUrlIntent();

        // The single-argument initialize runs first; initAppLovin then sets mediation and
        // registers the callback that reaches the presenter.
        AppLovinSdk.initializeSdk(TDownloadedApplication.getAppContext());
        MobfoxSDK.init(this);
        initAppLovin();


        registerShareReceiver();

        long diff = System.currentTimeMillis() - start;
        Logger.d("diff init time: " + diff);

        browserManager = ConfigManager.getInstance();
        browserManager.checkDeviceRegistration();
        // The migration screen is only considered when the intro was not launched in this
        // onCreate.
        if (!openTutorialIfFirstRun()) {
            openMigrationIfNeeded();
        }

    }

    /**
     * The presenter is destroyed and nulled before super, so later callbacks see null. The
     * database is then closed and compacted, with Realm errors and exceptions reported. Finally
     * the receiver is unregistered (it may already be gone after finish) and the audio service is
     * unbound.
     */
    @Override
    protected void onDestroy() {

        presenter.destroyAds();
        presenter = null;
        super.onDestroy();
        try {
            Realm.getInstance(TDownloadedApplication.getInstance().getRealm()).close();
            Realm.compactRealm(TDownloadedApplication.getInstance().getRealm());
        } catch (RealmError | Exception e) {
            CrashReporter.logException(e);
        }

        try {
            unregisterReceiver(shareLinkReceiver);
        } catch (Exception ignored) {
        }

        if (audioServiceConnection != null) {
            unbindService(audioServiceConnection);
        }

        if (oguryConsentListener != null) {
            oguryConsentListener = null;
        }


    }

    /**
     * setIntent comes first, so handleUrlIntent and later getIntent calls read the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleUrlIntent();

        // With no content root, the browser is created and transfers are pushed into it. Otherwise
        // transfers are pushed into the root section unless the top controller already is a
        // TransferFilesViewController, so repeated notifications don't stack copies.
        if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("id.ixnenex.show_transfer_tasks")) {
            TDownloadedApplication.getInstance().getTaskManager().resetCounters();


            if (!contentRouter.hasRootController()) {
                RouterTransaction trsTransaction = RouterTransaction.with(new BrowserViewController());
                trsTransaction.tag("browser_tag");
                contentRouter.setRoot(trsTransaction);

                Controller c = contentRouter.getControllerWithTag("browser_tag");
                if (c != null) {
                    ((BaseMasterSectionMenuViewController) c).pushSectionController("trasnfer_tag", new TransferFilesViewController());

                }

            } else {

                if (!(contentRouter.getBackstack().get(contentRouter.getBackstackSize() - 1).controller() instanceof TransferFilesViewController)) {
                    ((BaseMasterSectionMenuViewController) contentRouter.getBackstack().get(0).controller()).pushSectionController("trasnfer_tag", new TransferFilesViewController());
                }


            }
        } else if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("id.ixnenex.show_playlist")) {
            // An existing playlist controller is only updated while attached; without a root, a
            // new one is set for the intent's source.
            if (playListRouter.hasRootController()) {
                PlayListTracksViewControllerDismissable playListViewController = (PlayListTracksViewControllerDismissable) playListRouter.getControllerWithTag("PlayListViewController");
                if (playListViewController != null && playListViewController.isAttached()) {
                    try {
                        playListViewController.setSourceTag(intent.getStringExtra("extra_source_playlist"));
                        playListViewController.applySourceTag(intent.getStringExtra("extra_source_playlist"));
                        playListViewController.refreshPlaybackUi();
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
            } else {

                PlayListTracksViewControllerDismissable playListViewController = new PlayListTracksViewControllerDismissable();
                playListViewController.setSourceTag(intent.getStringExtra("extra_source_playlist"));
                RouterTransaction playListTransaction = RouterTransaction.with(playListViewController).pushChangeHandler(new VerticalChangeHandler());
                playListTransaction.tag("PlayListViewController");
                playListRouter.setRoot(playListTransaction);

            }

        }


        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        presenter.onPauseAds();
        MobfoxSDK.onPause(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * checkRealmMigration runs first on each resume. Ad resume is skipped once right after the
     * intro launched, a pending purchase is started, and the purchase subscription is renewed.
     */
    @SuppressLint("CheckResult")
    @Override
    protected void onResume() {
        super.onResume();
        checkRealmMigration();
        MobfoxSDK.onResume(this);

        Logger.d("onResume mainactivity" + tutorialShown);

        if (tutorialShown) {
            tutorialShown = false;
        } else {
            presenter.onResumeAds();
        }

        if (purchasePending) {
            purchasePending = false;
            presenter.startPurchase();

        }

        subscribeToLock();
        Logger.d("FLAGS: " + getWindow().getAttributes().flags);
    }

    /**
     * Disposes the purchase subscription made in onResume.
     */
    @Override
    protected void onStop() {
        super.onStop();
        presenter.onStopAds();
        if (lockSubscription != null) {
            lockSubscription.dispose();
        }
    }

    /**
     * Returns advLocked, so it is true after onBackPressed2 and false after hideKeyboard.
     */
    @Override
    public boolean isConnected() {
        return advLocked;
    }

    /**
     * Does not finish anything; it only asks the presenter to recheck banner visibility.
     */
    @Override
    public void finishActivity() {
        if (presenter != null) {
            presenter.checkBannerVisibility();
        }
    }

    /**
     * Stores the title as lastSelection, which refresh checks, and passes it to the presenter as
     * the open source.
     */
    @Override
    public void showMessage(String title) {
        Logger.d("LAST SELECTION: " + title);
        lastSelection = title;

        presenter.setOpenSource(lastSelection);
    }

    @Override
    public void onShowReferral() {
        showReferralAsk();
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
    }


    /**
     * Returns the ReplaySubject itself, so subscribers get the whole history of lock values,
     * starting with the initial true.
     */
    @Override
    public Observable<Boolean> observeConnection() {
        return lockSubject;
    }

    @Override
    public void refresh() {
        if (lastSelection != null && lastSelection.equalsIgnoreCase("browser")) {
            if (presenter != null) {
                presenter.resetBanner();
            }
        }
    }

    /**
     * Uses the tag as the interstitial placement.
     */
    @Override
    public void showError(String tag) {

        if (presenter != null) {
            presenter.showInterstitial(tag);
        }
    }
}
