/*
 * Manages two AppLovin MAX interstitials, one per placement, each with its own listener. Both
 * listeners record the last display time in PreferenceStore and forward shown, failed and closed
 * events to a single InterstitialListener. initAds creates missing ads lazily and then either
 * starts a load or tries to show. showAdIfCan shows an ad when the SDK reports it ready, and
 * otherwise requests a load. When an ad is hidden, setAdReady starts the next load for that
 * placement.
 */
package it.ixnenex.tdownloader;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import it.ixnenex.AppLogger;

import it.ixnenex.amerigo.R;
import it.ixnenex.CrashReporter;
import it.ixnenex.tdownloader.download2.PreferenceStore;

import java.util.Date;

/**
 * Holds two interstitials, the default and download placements, both bound to the Activity last
 * passed to getInstance when they are made.
 */
public class InterstitialAdManager {
    private Context context;
    private static volatile InterstitialAdManager instance;
    private MaxInterstitialAd defaultAd;
    private MaxInterstitialAd downloadAd;
    /**
     * True from a load request until that load succeeds or fails. While it is set, showAdIfCan
     * does not ask for another load.
     */
    private Boolean defaultAdReady = false;
    private Boolean downloadAdReady = false;
    private InterstitialListener listener;
    /**
     * Placement keys, compared ignoring case in setAdReady and showAdIfCan. Any other string is
     * ignored by both.
     */
    public static String DEFAULT_PLACEMENT = "default_adv";
    public static String DOWNLOAD_PLACEMENT = "download_adv";

    public interface InterstitialListener {
        void onAdShown();

        void onAdFailed2();

        void onAdClosed();
    }

    private MaxAdListener defaultAdListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            AppLogger.log("LAST CALL LOADED INTERSTITIAL DEFAULT");
            // A finished load clears the flag, so showAdIfCan may show the ad or, if the SDK says
            // it is not ready, request a new load.
            defaultAdReady = false;
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            AppLogger.log("LAST CALL NOT LOADED INTERSTITIAL DEFAULT");
            defaultAdReady = false;
            if (listener != null)
                listener.onAdFailed2();
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            // Stores the display time in epoch milliseconds. Both placements write the same key,
            // so it holds the latest interstitial of either kind.
            PreferenceStore.getInstance(context, "tdownloader_preference").put("tdownloader_last_interstitial_shown_time", new Long(new Date().getTime()));
            if (listener != null)
                listener.onAdShown();
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            // Starts loading the next default ad as soon as this one closes, so one is pending for
            // the next show.
            markDefaultAdReady();
            if (listener != null)
                listener.onAdClosed();
        }

        @Override
        public void onAdClicked(MaxAd ad) {
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        }
    };

    /**
     * Mirrors defaultAdListener for the download placement and touches only downloadAdReady and
     * downloadAd.
     */
    private MaxAdListener downloadAdListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            AppLogger.log("LAST CALL LOADED INTERSTITIAL DOWNLOAD");
            downloadAdReady = false;
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            AppLogger.log("LAST CALL NOT LOADED INTERSTITIAL DOWNLOAD");
            downloadAdReady = false;
            if (listener != null)
                listener.onAdFailed2();
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            PreferenceStore.getInstance(context, "tdownloader_preference").put("tdownloader_last_interstitial_shown_time", new Long(new Date().getTime()));
            if (listener != null)
                listener.onAdShown();
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            setAdReady(DOWNLOAD_PLACEMENT);
            if (listener != null)
                listener.onAdClosed();
        }

        @Override
        public void onAdClicked(MaxAd ad) {
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        }
    };


    /**
     * Each call stores the activity passed in, replacing the one from earlier calls.
     */
    public static InterstitialAdManager getInstance(Activity context) {
        if (instance == null) {
            synchronized (InterstitialAdManager.class) {
                instance = new InterstitialAdManager(context);
            }
        }
        instance.context = context;
        return instance;
    }

    private InterstitialAdManager(Activity context) {
        this.context = context;
    }

    private void markDefaultAdReady() {
        setAdReady(DEFAULT_PLACEMENT);
    }

    /**
     * Sets the flag before loading. If the ad object is null, the flag stays set and nothing loads
     * until initAds creates the ad and calls this again.
     */
    private void setAdReady(String placement) {
        if (placement.equalsIgnoreCase(DEFAULT_PLACEMENT)) {
            defaultAdReady = true;
            if (defaultAd != null) {
                defaultAd.loadAd();
            }
        } else if (placement.equalsIgnoreCase(DOWNLOAD_PLACEMENT)) {
            downloadAdReady = true;
            if (downloadAd != null) {
                downloadAd.loadAd();
            }
        }
    }


    /**
     * The field is cleared after destroy(), so the next initAds creates the default ad again for
     * the activity passed in last.
     */
    public void destroyDefaultAd() {
        if (defaultAd != null)
            defaultAd.destroy();
        defaultAd = null;
    }

    /**
     * Creates only the ads that are null and binds each to the stored context, which must be an
     * Activity for the cast to work. With isOnlyInit true it starts each load directly. Otherwise
     * it goes through showAdIfCan, which loads only when the flag is not already set.
     */
    public void initAds(boolean isOnlyInit) {
        AppLogger.log("LAST CALL INIT INTERSTITIAL , only Init" + isOnlyInit);
        if (defaultAd == null) {
            defaultAd = new MaxInterstitialAd(context.getResources().getString(R.string.mopub_ad_unit_id_interstitial), (Activity) context);
            defaultAd.setListener(defaultAdListener);
            if (!isOnlyInit)
                showDefaultAd();
            else
                markDefaultAdReady();
        }

        if (downloadAd == null) {
            downloadAd = new MaxInterstitialAd(context.getResources().getString(R.string.mopub_ad_unit_id_interstitial_for_download), (Activity) context);
            downloadAd.setListener(downloadAdListener);
            if (!isOnlyInit)
                showAdIfCan(DOWNLOAD_PLACEMENT);
            else
                setAdReady(DOWNLOAD_PLACEMENT);
        }
    }

    /**
     * Both fields are nulled, so the next initAds or showAdIfCan call builds new ads. The ready
     * flags keep their current values.
     */
    public void destroyAllAds() {
        if (defaultAd != null) {
            defaultAd.destroy();
        }
        if (downloadAd != null) {
            downloadAd.destroy();
        }
        defaultAd = null;
        downloadAd = null;
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    void showDefaultAd() {
        showAdIfCan(DEFAULT_PLACEMENT);
    }

    /**
     * When the requested ad is null, initAds(false) builds every missing ad and this call returns;
     * initAds then calls back in with the new ad. A call for one placement can therefore also show
     * the other placement if that ad was missing too. Exceptions are reported and swallowed.
     */
    void showAdIfCan(String placement) {
        try {
            AppLogger.log("LAST CALL showNewIntertistialIfCan: " + placement);
            if (placement.equalsIgnoreCase(DEFAULT_PLACEMENT)) {
                if (defaultAd == null) {
                    initAds(false);
                    return;
                }
                if (defaultAd.isReady()) {
                    AppLogger.log("LAST CALL show");
                    defaultAd.showAd();
                } else if (!defaultAdReady)
                    markDefaultAdReady();
            } else if (placement.equalsIgnoreCase(DOWNLOAD_PLACEMENT)) {
                if (downloadAd == null) {
                    initAds(false);
                    return;
                }
                if (downloadAd.isReady()) {
                    AppLogger.log("LAST CALL show");
                    downloadAd.showAd();
                } else if (!downloadAdReady)
                    setAdReady(DOWNLOAD_PLACEMENT);
            }
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }
}
