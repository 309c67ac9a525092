/*
 * Coordinates ads at app startup: from premium state, a remote flag, referral status and GDPR
 * consent, it decides whether to load a bottom banner, prepare and show interstitials and start
 * surveys, or to offer the premium purchase instead. Control enters through lifecycle calls
 * (onResumeAds, onApplovinInitialized), passes through startAdsCheck and checkPurchaseState, and
 * reaches startupAdsCheck once the activity is resumed, the ad SDK is ready or the device is
 * offline, and billing or Play services allow it. Shared flags such as resumed, applovinReady,
 * consentPending and gdprAnswered gate each step. A three-second timer started by startAds ends
 * the startup wait if no check ends it first. The class also listens to the banner view, the
 * interstitial manager and the rewarded manager, and turns their events into banner layout
 * changes, reward callbacks and referral checks.
 */
package it.ixnenex.tdownloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.ogury.cm.OguryChoiceManager;

import com.orhanobut.logger.Logger;
import com.pollfish.main.PollFish;

import es.dmoral.toasty.Toasty;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import it.ixnenex.CrashReporter;
import it.ixnenex.PlayServicesChecker;
import it.ixnenex.PurchaseManager;
import it.ixnenex.ReferralManager;
import it.ixnenex.RemoteConfigManager;
import it.ixnenex.SkuItem;
import it.ixnenex.SurveyManager;

import it.ixnenex.amerigo.R;
import it.ixnenex.isgdpr.ConsentManager;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.download2.NetworkUtils;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to handle all the app ads (loading, graphic and checks)
 */
public class AdManager implements MaxAdViewAdListener, InterstitialAdManager.InterstitialListener, RewardedAdManager.RewardedAdListener {
    /**
     * Callbacks to the hosting screen. The constructor casts the context to this interface, so the
     * context must implement it.
     */
    public interface AdManagerListener {
        /**
         * Receives the price of the premium SKU when startupAdsCheck decides that consent must be
         * asked for.
         */
        void onPurchaseProduct(String price);

        /**
         * Receives the new invite count, but only when it is higher than the count stored by an
         * earlier notification.
         */
        void onReferralReward(Integer visitors);

        /**
         * Raised by the startup timer in startAds and by cancelTimeout. Implementations may
         * receive it from either path.
         */
        void onStartupDone();

        /**
         * Raised when the SKU query returns null, an empty list or an error while consent is
         * pending.
         */
        void onStartupNoProducts();

        /**
         * Raised from checkReferralTimer once the referral interval has passed and
         * PlayServicesChecker reports the feature disabled.
         */
        void onShowReferral();

    }

    /**
     * Must be an Activity that implements AdManagerListener. It is cast to Activity in several
     * places and to MainRouterActivity when the banner is sized.
     */
    private Context context;

    private ConsentManager gdprManager;
    private PurchaseManager billingManager;
    private AdManagerListener listener;

    /**
     * Set only by onApplovinInitialized. Until then checkPurchaseState does nothing while online,
     * and startupAdsCheck stops early for non-premium users.
     */
    private boolean applovinReady;

    private RelativeLayout bannerContainer;
    private FrameLayout adContainer;
    /**
     * Created at most once, in initBannerIfNeeded, and added to bannerContainer. destroyAds
     * releases it.
     */
    private MaxAdView bannerView;

    /**
     * Startup timer from startAds. cancelTimeout disposes it so the delayed onStartupDone does not
     * fire.
     */
    private Disposable timeoutSubscription;
    /**
     * Only the latest premium check in startupAdsCheck is kept alive. A new call disposes the
     * previous one.
     */
    private Disposable startupSubscription;
    /**
     * Waits for the billing client to connect. It is disposed after the first connected event and
     * in onStopAds.
     */
    private Disposable billingSubscription;

    /**
     * Pending rewarded-ad request. It is cleared after onDismiss2 or onCancel, so each request
     * gets at most one of those two calls.
     */
    private BaseController.ActionCallback rewardCallback;

    /**
     * When it equals "browser" (case-insensitive), startupAdsCheck prepares interstitials in
     * browser mode and skips the startup interstitial.
     */
    private String openSource;

    /**
     * Only read when Play services are unavailable; otherwise checkGdprConsent decides whether
     * consent must be shown.
     */
    private boolean gdprAnswered;//determine if user answered to gdpr dialog
    /**
     * Makes checkReferralTimer start checkReferral at most once for each instance.
     */
    private boolean referralChecked;
    /**
     * Set by checkBannerVisibility and cleared by resetBanner. onAdLoaded makes the container
     * visible only while this is true.
     */
    private boolean bannerVisible;
    //determine when the user need to read and accept GDPR directive
    private boolean consentPending;
    /**
     * Set when a rewarded video starts. The next showInterstitial call consumes it and skips that
     * interstitial, so no interstitial follows the video.
     */
    private boolean rewardedStarted;
    /**
     * True between onResumeAds and onPauseAds. startupAdsCheck returns early without it.
     */
    private boolean resumed;

    /**
     * True after onRewardedAdLoaded and false after a completed video. setRewardCallback shows the
     * rewarded ad only while it is true.
     */
    private boolean rewardReady;
    private final RewardedAdManager rewardedAdManager;

    /**
     * Together with bannerView == null, these two flags stop initBannerIfNeeded from creating a
     * second banner while one is loading or loaded.
     */
    private boolean bannerLoading = false;
    private boolean bannerLoaded = false;

    /**
     * Registers this object as listener of the shared interstitial and rewarded managers, starts
     * loading a rewarded ad and schedules its retries. A context that is not an Activity
     * implementing AdManagerListener fails here with ClassCastException.
     */
    public AdManager(Context context) {
        this.context = context;
        this.listener = ((AdManagerListener) context);
        billingManager = PurchaseManager.getInstance();
        gdprManager = ConsentManager.getInstance(this.context);
        InterstitialAdManager.getInstance(((Activity) this.context)).setListener(this);

        rewardedAdManager = RewardedAdManager.getInstance(((Activity) this.context));
        rewardedAdManager.initAd(true);
        rewardedAdManager.scheduleRetry();
        rewardedAdManager.setListener2(this);

    }

    /**
     * Stops the startup timer and reports startup done at once, instead of waiting for the three
     * seconds to pass.
     */
    private void cancelTimeout() {
        if (null != timeoutSubscription && !timeoutSubscription.isDisposed()) {
            timeoutSubscription.dispose();
        }
        listener.onStartupDone();
    }

    /**
     * Makes the container visible and gives it the banner height from resources; hideBanner undoes
     * both. Without a container it does nothing.
     */
    private void showBanner() {
        if (null != bannerContainer) {
            bannerContainer.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bannerContainer.getLayoutParams();
            params.height = context.getResources().getDimensionPixelSize(R.dimen.height_banner_adv);
            bannerContainer.setLayoutParams(params);
        }
    }


    private void notifyReferral(Integer updatedVisitors) {
        listener.onReferralReward(updatedVisitors);
    }

    /**
     * Asks the listener to show the referral only when PlayServicesChecker reports the feature
     * disabled; otherwise nothing happens.
     */
    private void showReferralIfAllowed() {
        if (PlayServicesChecker.getInstance().isFeatureDisabled()) {
            listener.onShowReferral();
        }
    }

    /**
     * While consent is pending and the device is online, the check waits for the user's answer.
     * Offline it goes on, so startup can still finish without a network.
     */
    private void startAdsCheck() {
        if (consentPending) {
            //NOT starting ad check while GDPR consent is pending and the device is online
            if (NetworkUtils.isOnline(context))
                return;
        }
        checkPurchaseState();
    }

    /**
     * Runs only when the ad SDK is ready or the device is offline. If the feature is disabled and
     * in-app billing is supported, it waits for the billing status to report a connection before
     * starting the ad check. Otherwise it starts the check directly when Play services are
     * available. In every other case it shows the Play services error dialog.
     */
    private void checkPurchaseState() {
        if (applovinReady || !NetworkUtils.isOnline(context)) {
            if (PlayServicesChecker.getInstance().isFeatureDisabled()) {
                if (PlayServicesChecker.getInstance().isIabSupported()) {
                    // The lambda checks for null because it may run before this assignment
                    // completes, if the status subject delivers a value during subscribe.
                    billingSubscription = PurchaseManager.getInstance().getStatusSubject().subscribe(connected -> {
                        Logger.d("check state billing client event");
                        if (connected) {
                            // Only a true status starts the check and ends the subscription. A
                            // false status leaves it waiting for a later connection.
                            startupAdsCheck();
                            if (null != billingSubscription && !billingSubscription.isDisposed()) {
                                billingSubscription.dispose();
                            }
                        }
                    });
                } else {
                    PlayServicesChecker.getInstance().showErrorDialog(context);
                }
            } else {
                if (PlayServicesChecker.getInstance().isPlayServicesAvailable()) {
                    startupAdsCheck();
                    // Disposes any billing wait left from an earlier call that took the other
                    // branch.
                    if (null != billingSubscription && !billingSubscription.isDisposed()) {
                        billingSubscription.dispose();
                    }
                } else {
                    PlayServicesChecker.getInstance().showErrorDialog(context);
                }
            }
        }
    }

    /**
     * Runs the referral activation query on the computation scheduler and delivers its outcome on
     * the main thread.
     */
    @SuppressLint("CheckResult")
    private void refreshReferralData() {
        ReferralManager.getInstance(context).isReferralActivated().subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe((result, throwable) -> {

                });
    }

    /**
     * Returns true when the consent dialog must be shown. GDPR applies when AppLovin's consent
     * dialog state equals APPLIES; this is stored in ConsentManager, and if that manager still
     * needs consent the method returns true. Otherwise it passes the personalized-ads choice to
     * AppLovin and returns false. An exception in the first step is printed and falls through to
     * the second step, so a failure ends in false.
     */
    private boolean checkGdprConsent() {
        try {
            // compareTo(...) == 0 on an enum is plain equality with APPLIES.
            boolean gdprStatus = AppLovinSdk.getInstance(context).getConfiguration().getConsentDialogState().compareTo(AppLovinSdkConfiguration.ConsentDialogState.APPLIES) == 0;
            gdprManager.setGdprStatusFlag(gdprStatus);
            if (gdprManager.needsConsent()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            boolean hasUserConsent = gdprManager.canShowPersonalized();
            AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, context);
            Logger.d("GDPR", "gdpr: " + hasUserConsent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @SuppressLint("CheckResult")
    private void checkReferral() {
        // A non-zero completion timestamp stops any further referral reward notifications. It is
        // read once, before the async call.
        Long referralComplete = (Long) PreferenceStore.getInstance(context, "tdownloader_preference").get("referral_complete_timestamp", Long.class, 0L);

        // The device's ANDROID_ID is the key for looking up the invite count.
        String installId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        ReferralManager.getInstance(context).loadInvitesCount(installId)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe((numInvites, throwable) -> {
                    // On error nothing is notified or stored, so the next check retries with the
                    // same stored count.
                    if (null != throwable) {
                        return;
                    }
                    int lastVisitors = (Integer) PreferenceStore.getInstance(context, "tdownloader_preference").get("user_referral_acquired_number", Integer.class, 0);
                    // Example: stored count 2, server count 5, completion timestamp 0: the
                    // listener gets 5 and 5 is stored, so a later result of 5 triggers nothing.
                    if (lastVisitors < numInvites && referralComplete == 0) {
                        notifyReferral(numInvites);
                        PreferenceStore.getInstance(context, "tdownloader_preference").put("user_referral_acquired_number", numInvites);
                        refreshReferralData();
                    }
                });
    }

    /**
     * The first call only records the current time. Later calls compare the time since the last
     * referral prompt with an interval in minutes read from preferences. When the interval has
     * passed, the method records the time and may show the referral; otherwise it runs the invite
     * check once.
     */
    private void checkReferralTimer() {
        Date currentTime = new Date();
        Long lasTime = (Long) PreferenceStore.getInstance(context, "tdownloader_preference").get("tdownloader_last_time_referral_shown", Long.class, 0L);
        if (lasTime == 0) {
            PreferenceStore.getInstance(context, "tdownloader_preference").put("tdownloader_last_time_referral_shown", currentTime.getTime());
        } else {
            int timeToWait = (Integer) PreferenceStore.getInstance(context, "tdownloader_preference").get("tdownloader_time_min_beetwen_referral_dialog", Integer.class, 0);
            Logger.d("time To wait in minutes for referral: " + timeToWait);
            if (timeToWait == 0) {
                // A stored interval of 0 means the default of 10080 minutes, which is 7 × 24 × 60,
                // one week.
                timeToWait = 10080;
            }
            // Example: a prompt 8 days ago gives a difference above 10080 minutes, so the time is
            // reset and the referral may be shown. A prompt 2 days ago leads to checkReferral
            // instead.
            long timeDiff = currentTime.getTime() - lasTime;
            if (timeDiff >= TimeUnit.MINUTES.toMillis(timeToWait)) {
                PreferenceStore.getInstance(context, "tdownloader_preference").put("tdownloader_last_time_referral_shown", currentTime.getTime());
                showReferralIfAllowed();
            } else {
                if (!referralChecked) {
                    Logger.d("CHECK REFERRAL");
                    referralChecked = true;
                    checkReferral();
                }
            }
        }
    }

    private void hideBanner() {
        if (null != bannerContainer) {
            bannerContainer.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bannerContainer.getLayoutParams();
            // A height of 0 px lets the content below take the banner's space.
            params.height = (int) TransferUtils.dpToPx(0, context);
            bannerContainer.setLayoutParams(params);
        }
    }

    /**
     * Starts a 3 second startup timeout and refreshes the referral data
     */
    public void startAds() {
        // Runs on the main scheduler, so onStartupDone reaches the UI thread three seconds after
        // startAds unless cancelTimeout disposes the timer first.
        timeoutSubscription = Completable.timer(3, TimeUnit.SECONDS, SchedulerProvider.getInstance().mainThreadScheduler()).subscribe(() -> {
            Logger.d("initapp timeout wait startup");
            listener.onStartupDone();
        });
        refreshReferralData();
    }

    /**
     * Destroys the banner view and the default interstitial ad
     */
    public void destroyAds() {
        if (null != bannerView) {
            bannerView.destroy();
        }
        // The interstitial manager is shared, so this releases its default ad for every user of
        // that instance.
        InterstitialAdManager.getInstance(((Activity) context)).destroyDefaultAd();
    }

    public void onPauseAds() {
        resumed = false;
    }

    /**
     * While consent is pending, resuming starts no new check, whatever the network state.
     */
    public void onResumeAds() {
        Logger.d("initapp onresume delegate: " + new Date().getTime());
        resumed = true;
        if (consentPending) {
            return;
        }
        startAdsCheck();
    }

    /**
     * Drops any wait for the billing client, clears the pending consent and saves the UNKNOWN
     * state, so the next resume runs the consent decision again.
     */
    public void onStopAds() {
        if (null != billingSubscription) {
            billingSubscription.dispose();
        }
        consentPending = false;
        ConsentState.saveConsentState(context, ConsentState.STATE_UNKNOWN);
    }

    /**
     * If the activity is already resumed the check starts now; otherwise the next onResumeAds
     * starts it.
     */
    public void onApplovinInitialized(AppLovinSdkConfiguration configuration) {
        applovinReady = true;
        Logger.d("applovin init done , " + configuration.getConsentDialogState());
        if (resumed)
            startAdsCheck();
    }

    /**
     * Records that the user answered, which startupAdsCheck uses when Play services are
     * unavailable, and passes the answer to AppLovin's privacy settings.
     */
    public void setGdprConsent(boolean consented) {
        gdprAnswered = true;
        if (consented) {

            AppLovinPrivacySettings.setHasUserConsent(true, context);

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("gdpr_consent_available", true);
                jsonObject.put("gdpr", "1");
                jsonObject.put("gdpr_consent", OguryChoiceManager.TcfV2.getIabString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {

            AppLovinPrivacySettings.setHasUserConsent(false, context);

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("gdpr_consent_available", true);
                jsonObject.put("gdpr", "0");
                jsonObject.put("gdpr_consent", OguryChoiceManager.TcfV2.getIabString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    public void setOpenSource(String openSource) {
        this.openSource = openSource;
    }

    /**
     * While true and online, neither onResumeAds nor startAdsCheck starts the startup check.
     */
    public void setConsentPending(boolean consentPending) {
        this.consentPending = consentPending;
    }

    /**
     * Both containers must be set before initBannerIfNeeded runs; otherwise the banner step does
     * nothing and margin changes are skipped.
     */
    public void setContainers(RelativeLayout bannerContainer, FrameLayout adContainer) {
        this.bannerContainer = bannerContainer;
        this.adContainer = adContainer;
    }

    /**
     * Ads stay off when the user is premium, when the remote flag is enabled, or when the referral
     * is activated, checked in that order with each step short-circuiting to true. Example: not
     * premium, flag false, referral false gives false, so the default interstitial is attempted
     * and the banner set up. Any error in the chain becomes false and also shows ads.
     */
    @SuppressLint("CheckResult")
    public void checkPremiumThenInterstitial() {
        billingManager.checkPremium()
                .flatMap(premium -> {
                    if (premium)
                        return Single.just(true);
                    return RemoteConfigManager.getInstance().isRemoteFlagEnabled();
                })
                .flatMap(disabled -> {
                    if (disabled)
                        return Single.just(true);
                    return ReferralManager.getInstance(context).isReferralActivated();
                })
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .onErrorReturnItem(false)
                .subscribe((premium, throwable) -> {
                    // Here premium means "ads suppressed", the combined result of the three
                    // checks.
                    if (!premium) {
                        showInterstitial(InterstitialAdManager.DEFAULT_PLACEMENT);
                        initBannerIfNeeded();
                    }
                });
    }

    /**
     * Method used to show banner in case it s not already set to open based on premium state
     */
    @SuppressLint("CheckResult")
    public void checkBannerVisibility() {
        // Marks the banner as allowed to appear, whatever the result. For non-premium users it
        // shows the container at once; onAdLoaded also relies on bannerVisible to show it later.
        billingManager.checkPremium()
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe((result, throwable) -> {
                    bannerVisible = true;
                    if (!result) {
                        showBanner();
                    }
                });
    }

    /**
     * Marks the consent state as accepted and launches the purchase flow
     */
    public void startPurchase() {
        // Saves the ACCEPTED consent state before the purchase flow opens; startupAdsCheck saves
        // REJECTED when it offers the product.
        ConsentState.saveConsentState(context, ConsentState.STATE_ACCEPTED);
        launchPurchaseFlow();
    }

    /**
     * The parameters shadow the fields, and the subscriber uses the values passed in. Premium
     * users and an enabled remote flag skip interstitials; an error counts as not premium. The
     * first call only records the time without showing anything. Later calls show the ad once the
     * interval in minutes from preferences, or 10 when it is 0, has passed.
     */
    @SuppressLint("CheckResult")
    public void showInterstitialIfDue(PurchaseManager billingManager, Context context, boolean resumed, String placement) {
        billingManager.checkPremium().flatMap(premium -> {
            if (premium)
                return Single.just(true);
            return RemoteConfigManager.getInstance().isRemoteFlagEnabled();
        }).onErrorReturnItem(false).subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe((userPremium, throwable) -> {
                    if (!userPremium) {
                        Date currentTime = new Date();
                        Long lastTimeShownInterstitial = (Long) PreferenceStore.getInstance(context, "tdownloader_preference").get("tdownloader_last_interstitial_shown_time", Long.class, 0L);

                        if (lastTimeShownInterstitial == 0) {
                            PreferenceStore.getInstance(context, "tdownloader_preference").put("tdownloader_last_interstitial_shown_time", currentTime.getTime());
                        } else {
                            int timeToWait = (Integer) PreferenceStore.getInstance(context, "tdownloader_preference").get("tdownloader_time_in_min_beetwen_interstitial", Integer.class, 0);
                            if (timeToWait == 0)
                                timeToWait = 10;

                            // Example: last shown 12 minutes ago with a stored interval of 0 gives
                            // a 10-minute limit, and 12 ≥ 10, so the ad may be shown.
                            long diff = currentTime.getTime() - lastTimeShownInterstitial;

                            if (diff >= TimeUnit.MINUTES.toMillis(timeToWait)) {
                                // Uses the resumed value passed in at call time, not the field's
                                // value when the result arrives.
                                if (!resumed)
                                    return;
                                InterstitialAdManager.getInstance((Activity) context).showAdIfCan(placement);
                            }
                        }
                    }
                });
    }

    /**
     * A rewarded-ad failure dismisses the pending request and clears it, so no further call
     * reaches that callback.
     */
    @Override
    public void onAdFailed() {
        Logger.d("ADVREWARDED FAILED");

        if (null != rewardCallback) {
            rewardCallback.onDismiss2();
            rewardCallback = null;
        }
    }

    @SuppressLint("CheckResult")
    public void showInterstitial(String placement) {
        // The flag is reset here, so only the first interstitial request after a rewarded video
        // starts is skipped.
        if (rewardedStarted) {
            rewardedStarted = false;
            return;
        }

        showInterstitialIfDue(billingManager, context, resumed, placement);
    }

    @Override
    public void onAdShown() {
    }

    @Override
    public void onVideoStarted() {
        Logger.d("ADVREWARDED STARTED");
        rewardedStarted = true;
    }

    @Override
    public void onAdFailed2() {
    }

    /**
     * Replaces any pending request. For non-premium users onConfirm is called first. If the SDK or
     * the rewarded ad is not ready, the request is dismissed and cleared and a new rewarded load
     * starts. Otherwise the ad is shown, and the outcome arrives through onVideoCompleted or
     * onAdFailed. For premium users the callback gets no call here.
     */
    @SuppressLint("CheckResult")
    void setRewardCallback(BaseController.ActionCallback callback) {
        this.rewardCallback = null;
        this.rewardCallback = callback;
        billingManager.checkPremium().subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe(((premium, throwable) -> {

                    if (!premium) {
                        if (null != rewardCallback) {
                            rewardCallback.onConfirm();
                        }
                        if (!applovinReady || !rewardReady) {
                            if (null != rewardCallback) {
                                rewardCallback.onDismiss2();
                                rewardCallback = null;
                                rewardedAdManager.initAd(false);
                            }
                        } else {
                            rewardedAdManager.showAdIfReady();
                        }

                    }
                }));

    }

    @Override
    public void onAdDisplayed2() {
    }

    /**
     * Method to show in app purchase flow
     */
    public void launchPurchaseFlow() {
        // Starts the purchase for the premium SKU. Only a failure is handled here, with an error
        // toast, as long as the context is still set.
        PurchaseManager.getInstance().launchPurchase(((Activity) context), PurchaseManager.premiumSku, new PurchaseManager.PurchaseCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure() {
                if (null != context) {
                    Toasty.error(context, context.getResources().getString(R.string.error_start_purchase)).show();
                }
            }
        });
    }

    @Override
    public void onAdClosed() {
        // Each closed interstitial checks whether the referral prompt or the invite check is due.
        checkReferralTimer();
    }

    @Override
    public void onAdHidden2() {
    }

    /**
     * Checks the premium state and, for non premium users, either shows the consent and purchase flow
     * or initializes banner, interstitial and surveys
     */
    @SuppressLint("CheckResult")
    public void startupAdsCheck() {
        // Returns at once unless resumed, and disposes any earlier check so only the latest result
        // acts. For suppressed users (premium or remote flag) it ends the startup wait and runs
        // the banner step, which hides the banner. For others: offline ends the startup wait, and
        // an SDK that is not ready waits for onApplovinInitialized. Then it either starts the
        // banner, interstitials and surveys, or marks consent pending and offers the premium
        // product.
        Logger.d("initapp startupadvcheck: " + new Date().getTime());
        if (!resumed)
            return;
        if (null != startupSubscription && !startupSubscription.isDisposed()) {
            startupSubscription.dispose();
            startupSubscription = null;
        }
        startupSubscription = billingManager.checkPremium().flatMap(premium -> {
            if (premium)
                return Single.just(true);
            return RemoteConfigManager.getInstance().isRemoteFlagEnabled();
        }).subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).onErrorReturnItem(false)
                .subscribe((premium, throwable) -> {
                    if (!premium) {

                        Logger.d("USER NOT PREMIUM");
                        if (!NetworkUtils.isOnline(context)) {
                            cancelTimeout();
                            return;
                        }
                        if (!applovinReady) {
                            return;
                        }

                        // Without Play services the consent is shown only if the user has not
                        // answered yet; with Play services, checkGdprConsent decides.
                        boolean showGdprConsent = !gdprAnswered;
                        if (PlayServicesChecker.getInstance().isPlayServicesAvailable())
                            showGdprConsent = checkGdprConsent();

                        Logger.d("SHOWCONSENT: " + showGdprConsent);

                        if (!showGdprConsent) {
                            cancelTimeout();
                            initBannerIfNeeded();
                            Logger.d("LAST CALL INIT INTERSTITIAL");
                            // Browser launches still prepare interstitials, in browser mode, but
                            // skip the startup interstitial.
                            boolean fromBrowser = null != openSource && openSource.equalsIgnoreCase("browser");
                            InterstitialAdManager.getInstance(((Activity) context)).initAds(fromBrowser);
                            if (!fromBrowser) {
                                showInterstitial(InterstitialAdManager.DEFAULT_PLACEMENT);
                            }
                            initPollfish();
                        } else {
                            // Marking consent pending stops later resumes from starting the check
                            // again, until onStopAds clears it.
                            consentPending = true;
                            billingManager.querySkus()
                                    .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                                    .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                                    .subscribe((result, throw2) -> {
                                        // Saved before the user acts; startPurchase later
                                        // overwrites it with ACCEPTED.
                                        ConsentState.saveConsentState(context, ConsentState.STATE_REJECTED);
                                        // Only the first SKU matching premiumSku
                                        // (case-insensitive) reports its price. A non-empty list
                                        // without a match calls neither listener method, and an
                                        // error (null result) counts as no products.
                                        if (result != null && result.size() > 0) {
                                            for (SkuItem skuItem : result) {
                                                if (skuItem.getSku().equalsIgnoreCase(PurchaseManager.premiumSku)) {
                                                    String priceSku = skuItem.getPrice();
                                                    listener.onPurchaseProduct(priceSku);
                                                    break;
                                                }
                                            }
                                        } else {
                                            listener.onStartupNoProducts();
                                        }
                                    });
                        }
                    } else {
                        Logger.d("USER PREMIUM");
                        cancelTimeout();
                        initBannerIfNeeded();
                    }
                });

    }

    @Override
    public void onVideoCompleted() {
        Logger.d("ADVREWARDED COMPLETED");
        if (null != rewardCallback) {
            rewardCallback.onCancel();
            rewardCallback = null;
        }
        rewardReady = false;
    }

    /**
     * Hides the banner and blocks onAdLoaded from showing it again until checkBannerVisibility
     * runs.
     */
    public void resetBanner() {
        bannerVisible = false;
        hideBanner();
    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdCollapsed(MaxAd ad) {

    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Logger.d("ADBANNER onAdDisplayFailed, error: " + error.toString());
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdExpanded(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {

    }

    /**
     * Clears the loading flags, collapses the banner and removes the bottom margin of the content
     * container so nothing is left reserved for the banner.
     */
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        bannerLoaded = false;
        bannerLoading = false;

        Logger.d("ADBANNER NOT LOADED, error: " + error.toString());
       hideBanner();
        if (null != adContainer) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adContainer.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            adContainer.setLayoutParams(params);
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onAdLoaded(MaxAd ad) {
        Logger.d("ADBANNER LOADED");
        try {
            bannerLoaded = true;
            bannerLoading = false;
            ReferralManager.getInstance(context).isReferralActivated().flatMap(referralActive -> {
                        try {
                            if (referralActive)
                                return Single.just(true);
                            if (OguryChoiceManager.hasPaid())
                                return Single.just(true);
                            return SurveyManager.getInstance().fetchSurveyDoneStatus();
                        } catch (NoClassDefFoundError | UnsatisfiedLinkError | Exception e) {
                            CrashReporter.logException(e);

                            //will show banner
                            return Single.just(false);
                        }
                    })
                    .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                    .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                    .subscribe((surveyDone, throwable) -> {
                        // surveyDone here means any of the three suppressing conditions.
                        if (!surveyDone) {
                            if (bannerVisible)
                                showBanner();
                            if (null != adContainer) {
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adContainer.getLayoutParams();
                                params.setMargins(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.height_banner_adv));
                                adContainer.setLayoutParams(params);
                            }
                        } else {
                            hideBanner();
                            // The margin is reset only while the container is attached to a
                            // window.
                            if (null != adContainer && adContainer.isAttachedToWindow()) {
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adContainer.getLayoutParams();
                                params.setMargins(0, 0, 0, 0);
                                adContainer.setLayoutParams(params);
                            }
                        }
                    });

        } catch (Exception err) {
            CrashReporter.logException(err);
        }

    }

    @Override
    public void onRewardedAdLoaded() {
        Logger.d("ADVREWARDED SUCCESS");
        rewardReady = true;
    }

    /**
     * Method used to init the banner on bottom if needed
     */
    @SuppressLint("CheckResult")
    public void initBannerIfNeeded() {
        Logger.d("INIT BANNER IF NEEDED");
        billingManager.checkPremium()
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .flatMap(premium -> {
                    try {
                        if (premium)
                            return Single.just(true);

                        if (OguryChoiceManager.hasPaid())
                            return Single.just(true);

                        return RemoteConfigManager.getInstance().isRemoteFlagEnabled().subscribeOn(SchedulerProvider.getInstance().computationScheduler());
                    } catch (
                            NoClassDefFoundError | UnsatisfiedLinkError | Exception e) {
                        CrashReporter.logException(e);
                    }
                    return Single.just(false);
                })
                .onErrorReturnItem(false)
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe((premium, throwable) -> {
                    try {
                        if (bannerContainer != null) {
                            Logger.d("premium: " + String.valueOf(premium));
                            if (!premium) {
                                if (!bannerLoading && !bannerLoaded && bannerView == null) {
                                    bannerView = new MaxAdView(context.getString(R.string.mopub_ad_unit_id_banner), context);
                                    bannerView.setListener(this);
                                    bannerLoading = true;
                                    // Stretch to the width of the screen for banners to be fully responsive
                                    int width = ViewGroup.LayoutParams.MATCH_PARENT;

                                    // The adaptive height in dp depends on the activity's screen
                                    // width, which needs the context to be a MainRouterActivity.
                                    int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(((MainRouterActivity) context)).getHeight();
                                    // Convert to pixels to set the view's height
                                    int height = AppLovinSdkUtils.dpToPx(context, heightDp);
                                    bannerView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
                                    bannerView.setExtraParameter("adaptive_banner", "true");
                                    // The view is added before loadAd; onAdLoaded or
                                    // onAdLoadFailed then decides whether the container and
                                    // margins show it.
                                    bannerContainer.addView(bannerView);
                                    bannerView.loadAd();
                                }
                            } else {
                                hideBanner();
                                if (adContainer != null && adContainer.isAttachedToWindow()) {
                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adContainer.getLayoutParams();
                                    params.setMargins(0, 0, 0, 0);
                                    adContainer.setLayoutParams(params);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e("premium: " + e.getMessage());
                        CrashReporter.logException(e);
                    }
                });
    }

    /**
     * Sets up Pollfish with the key from resources in custom and reward mode and routes all survey
     * events to the shared SurveyManager. It then hides the survey view right after
     * initialization, so it stays out of sight until shown elsewhere. Exceptions are swallowed so
     * a survey failure never stops the startup flow.
     */
    public void initPollfish() {
        try {
            SurveyManager surveyManager = SurveyManager.getInstance();
            PollFish.ParamsBuilder builder = new PollFish.ParamsBuilder(this.context.getString(R.string.pollfish_key));
            builder.build();
            builder.customMode(true);
            builder.rewardMode(true);
            builder.pollfishClosedListener(surveyManager);
            builder.pollfishSurveyCompletedListener(surveyManager);
            builder.pollfishOpenedListener(surveyManager);
            builder.pollfishSurveyReceivedListener(surveyManager);
            builder.pollfishSurveyNotAvailableListener(surveyManager);
            builder.pollfishUserRejectedSurveyListener(surveyManager);
            builder.pollfishUserNotEligibleListener(surveyManager);

            PollFish.initWith((Activity) this.context, builder);
            PollFish.hide();
        } catch (Exception ignored) {

        }

    }

}
