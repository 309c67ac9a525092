/*
 * Loads one Google Ad Manager (DFP) interstitial for the given ad unit and relays its lifecycle
 * callbacks to advConnector.listener. requestAd posts the creation and loading to the main looper.
 * The request carries custom targeting for app key, version and package, plus a publisher-provided
 * id when the local player is authenticated. An app event "arenadaemon_adv"/"interstitial_no_fill"
 * counts as no fill: it reports error 801, clears the manager and suppresses any later loaded
 * callback. A load failure or closing the ad also clears the manager. showAd is meant to follow
 * the loaded notification.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.os.Handler;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.AppEventListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

public class BDArenaAdvInterstitialManager {

    private String dfpAdUnit;
    private Context context;
    private Handler handler;
    private BDArenaAdvConnector advConnector;
    private PublisherInterstitialAd dfpInterstitialAd;
    /**
     * Set only by the no-fill app event and read in onAdLoaded. This keeps a passback response
     * from being reported as a loaded ad.
     */
    private boolean passbackReceived;

    public BDArenaAdvInterstitialManager(Context context, BDArenaAdvConnector advConnector, String dfpAdUnit) {
        this.passbackReceived = false;
        this.context = context;
        this.advConnector = advConnector;
        this.dfpAdUnit = dfpAdUnit;

        // Bound to the context's main looper. The interstitial is therefore created and loaded on
        // the main thread whichever thread calls requestAd.
        this.handler = new Handler(context.getMainLooper());
    }

    /**
     * Request ads to DFP
     */
    protected void requestAd() {
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // A new interstitial is made for each request. Both listeners are attached
                        // before loadAd, so no callback arrives unhandled.
                        dfpInterstitialAd = new PublisherInterstitialAd(context);
                        dfpInterstitialAd.setAdUnitId(dfpAdUnit);

                        dfpInterstitialAd.setAdListener(new AdManagerInterstitialAdListener());
                        dfpInterstitialAd.setAppEventListener(new AdManagerInterstitialAppEventListener());

                        // Trigger DFP ad request
                        PublisherAdRequest.Builder publisherAdRequestBuilder = new PublisherAdRequest.Builder()
                                .addCustomTargeting("is_pb", "false")
                                .addCustomTargeting("app_key", BDArenaConnectorCore.getInstance().getAppKey())
                                .addCustomTargeting("app_version", BDUtils.getAppVersion(context))
                                .addCustomTargeting("app_identifier", BDUtils.getAppPackageName(context))
                                .addCustomTargeting("sdk_version", "6.0.0");
                        // The publisher-provided id is set only for an authenticated local player.
                        // Concatenating with "" turns the auid into a string.
                        if (BDArenaConnector.getInstance().isLocalPlayerAuthenticated()) {
                            publisherAdRequestBuilder.setPublisherProvidedId(BDArenaConnector.getInstance().getLocalPlayerData().getAuid() + "");
                        }

                        dfpInterstitialAd.loadAd(publisherAdRequestBuilder.build());
                    }
                }
        );
    }

    /**
     * Ask the instance to present the ad
     *
     * @return true if ad displayed successfully, false otherwise
     */
    protected boolean showAd() {
        // Returns false while the ad has not finished loading. Callers can wait for
        // arenaAdvConnectorInterstitialAdLoaded before calling this.
        if (dfpInterstitialAd.isLoaded()) {
            dfpInterstitialAd.show();
            return true;
        }
        return false;
    }

    /* DFP Call Backs */

    private class AdManagerInterstitialAdListener extends AdListener {
        @Override
        public void onAdClicked() {
            advConnector.listener.arenaAdvConnectorInterstitialAdClicked();
        }

        @Override
        public void onAdClosed() {
            advConnector.listener.arenaAdvConnectorInterstitialAdClosed();
            advConnector.clearInterstitialManager();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Whatever the errorCode, the listener gets the same 801 "No ad available" error that
            // the no-fill app event produces.
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");
            advConnector.listener.arenaAdvConnectorInterstitialDidFailToReceiveAd(error);
            advConnector.clearInterstitialManager();
        }

        /**
         * Impressions are not forwarded to the connector's listener.
         */
        @Override
        public void onAdImpression() {
        }

        @Override
        public void onAdLeftApplication() {
            advConnector.listener.arenaAdvConnectorInterstitialAdLeftApplication();
        }

        @Override
        public void onAdLoaded() {
            // When the passback event has already reported a failure, the load is not announced as
            // a success.
            if (!passbackReceived) {
                advConnector.listener.arenaAdvConnectorInterstitialAdLoaded();
            }
        }

        @Override
        public void onAdOpened() {
            advConnector.listener.arenaAdvConnectorInterstitialAdOpened();
        }
    }

    private class AdManagerInterstitialAppEventListener implements AppEventListener {
        @Override
        public void onAppEvent(String name, String info) {
            // Both name and info are compared case-insensitively. Any other app event is ignored.
            if (name.equalsIgnoreCase("arenadaemon_adv") && info.equalsIgnoreCase("interstitial_no_fill")) {
                passbackReceived = true;
                BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
                error.addParam("description", "No ad available");
                advConnector.listener.arenaAdvConnectorInterstitialDidFailToReceiveAd(error);
                advConnector.clearInterstitialManager();
            }
        }
    }
}
