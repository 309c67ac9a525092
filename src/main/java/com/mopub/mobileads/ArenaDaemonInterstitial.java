/*
 * Connects MoPub's interstitial lifecycle to the arena connector singleton. loadInterstitial
 * stores MoPub's listener and swaps in a fresh ArenaAdapter observer. If no arena player is
 * authenticated, it fails at once with no fill; otherwise it registers the observer and asks the
 * connector for an ad. The connector then reports the outcome through the observer's callbacks,
 * which log each event and forward it to the stored listener. showInterstitial and onInvalidate
 * use the same singleton, and onInvalidate unregisters the current observer.
 */
package com.mopub.mobileads;

import android.content.Context;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorListener;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

public class ArenaDaemonInterstitial extends CustomEventInterstitial {

    private static final String LOG_TAG = "ArenaDaemonInterstitial";

    /**
     * The observer currently created for this instance, kept so that a later load or onInvalidate
     * can unregister the same object.
     */
    private BDArenaConnectorListener connectorListener;
    /**
     * MoPub listener from the most recent load, read by every ArenaAdapter callback.
     */
    private CustomEventInterstitialListener listener;

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        this.listener = listener;
        // A new observer is created on each load, after the previous load's one is unregistered.
        if (this.connectorListener != null) {
            BDArenaConnector.getInstance().unregisterEventsObserver(this.connectorListener);
        }
        this.connectorListener = new ArenaAdapter();

        // Ads are only served to an authenticated arena player
        if (!BDArenaConnector.getInstance().isLocalPlayerAuthenticated()) {
            // Without an authenticated player no request is sent and the new observer is never
            // registered, so the failure goes straight to the listener.
            MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED,
                    LOG_TAG,
                    MoPubErrorCode.NETWORK_NO_FILL.getIntCode(),
                    MoPubErrorCode.NETWORK_NO_FILL);
            this.listener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
        else {
            MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_ATTEMPTED, LOG_TAG);
            // The observer is registered before the request so that the connector's load result
            // callbacks can reach it.
            BDArenaConnector.getInstance().registerEventsObserver(connectorListener);
            BDArenaConnector.getInstance().advRequestInterstitialAd(context);
        }
    }

    @Override
    protected void showInterstitial() {
        MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED, LOG_TAG);
        // Display is left to the connector; the observer's opened and closed callbacks report what
        // happens.
        BDArenaConnector.getInstance().advShowInterstitialAd();
    }

    @Override
    protected void onInvalidate() {
        if (connectorListener != null) {
            // Stops connector events from reaching this instance's listener once MoPub invalidates
            // it.
            BDArenaConnector.getInstance().unregisterEventsObserver(connectorListener);
        }
    }

    /**
     * Turns connector interstitial events into MoPub log entries and listener calls; each callback
     * skips the listener call while no listener has been stored.
     */
    private class ArenaAdapter extends BDArenaConnectorAdapter {

        @Override
        public void arenaAdvConnectorInterstitialAdClicked() {
            MoPubLog.log(MoPubLog.AdapterLogEvent.CLICKED, LOG_TAG);
            if (ArenaDaemonInterstitial.this.listener != null) {
                ArenaDaemonInterstitial.this.listener.onInterstitialClicked();
            }
        }

        @Override
        public void arenaAdvConnectorInterstitialAdClosed() {
            MoPubLog.log(MoPubLog.AdapterLogEvent.DID_DISAPPEAR, LOG_TAG);
            if (ArenaDaemonInterstitial.this.listener != null) {
                ArenaDaemonInterstitial.this.listener.onInterstitialDismissed();
            }
        }

        @Override
        public void arenaAdvConnectorInterstitialAdLeftApplication() {
            MoPubLog.log(MoPubLog.AdapterLogEvent.CLICKED, LOG_TAG);
            if (ArenaDaemonInterstitial.this.listener != null) {
                ArenaDaemonInterstitial.this.listener.onLeaveApplication();
            }
        }

        @Override
        public void arenaAdvConnectorInterstitialAdLoaded() {
            MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_SUCCESS, LOG_TAG);
            if (ArenaDaemonInterstitial.this.listener != null) {
                ArenaDaemonInterstitial.this.listener.onInterstitialLoaded();
            }
        }

        @Override
        public void arenaAdvConnectorInterstitialAdOpened() {
            MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_SUCCESS, LOG_TAG);
            if (ArenaDaemonInterstitial.this.listener != null) {
                ArenaDaemonInterstitial.this.listener.onInterstitialShown();
            }
        }

        @Override
        public void arenaAdvConnectorInterstitialDidFailToReceiveAd(BDArenaError error) {
            // Every connector error, whatever its details, is reported to MoPub as a no-fill
            // failure.
            MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED,
                    LOG_TAG,
                    MoPubErrorCode.NETWORK_NO_FILL.getIntCode(),
                    MoPubErrorCode.NETWORK_NO_FILL);
            if (ArenaDaemonInterstitial.this.listener != null) {
                ArenaDaemonInterstitial.this.listener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
        }

    }

}
