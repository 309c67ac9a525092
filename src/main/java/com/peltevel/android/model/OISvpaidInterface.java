/*
 * Bridge object exposed to creative JavaScript. WebView calls each @JavascriptInterface method on
 * a background thread, and each method posts a Runnable to the main looper that forwards the call
 * to the listener OISmodel holds at that moment. The listener is looked up when the Runnable runs,
 * not when the call arrives, so a listener swapped in between receives the call. When no listener
 * is set, the call is dropped.
 */
package com.peltevel.android.model;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * JavaScript bridge of VPAID and MRAID creatives ("OISvpaidInterface" in the page): each call is
 * passed, on the main thread, to the model's VpaidInterfaceListener.
 */
public class OISvpaidInterface {

    private final OISmodel model;
    /**
     * Bound to the main looper so that every listener callback runs on the UI thread, whatever
     * thread the bridge uses.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public OISvpaidInterface(OISmodel model) {
        this.model = model;
    }

    /** A VPAID event by name, e.g. "AdImpression", "AdVideoStart", "AdStopped" */
    @JavascriptInterface
    public void event(final String name) {
        handler.post(new Runnable() {
            public void run() {
                OISmodel.VpaidInterfaceListener l = model.getVpaidInterfaceListener();
                // A null name is dropped here, because a switch on a null String throws
                // NullPointerException.
                if (l == null || name == null) return;
                // Names are matched exactly and case-sensitively. Any name not listed, for example
                // "adloaded", is passed to onAdLog as an unknown event, so nothing is lost
                // silently.
                switch (name) {
                    case "AdLoaded": l.onAdLoaded(); break;
                    case "AdStarted": l.onStartAd(); break;
                    case "AdStopped": l.onStopAd(); break;
                    case "AdSkipped": l.onSkipAd(); break;
                    case "AdImpression": l.onAdImpression(); break;
                    case "AdVideoStart": l.onAdVideoStart(); break;
                    case "AdVideoFirstQuartile": l.onAdVideoFirstQuartile(); break;
                    case "AdVideoMidpoint": l.onAdVideoMidpoint(); break;
                    case "AdVideoThirdQuartile": l.onAdVideoThirdQuartile(); break;
                    case "AdVideoComplete": l.onAdVideoComplete(); break;
                    case "AdLinearChange": l.onAdLinearChange(); break;
                    case "AdExpandedChange": l.onAdExpandedChange(); break;
                    case "AdRemainingTimeChange": l.onAdRemainingTimeChange(); break;
                    case "AdVolumeChange": l.onAdVolumeChange(); break;
                    case "AdUserAcceptInvitation": l.onAdUserAcceptInvitation(); break;
                    case "AdUserMinimize": l.onAdUserMinimize(); break;
                    case "AdUserClose": l.onAdUserClose(); break;
                    case "AdPaused": l.onAdPaused(); break;
                    case "AdPlaying": l.onAdPlaying(); break;
                    case "AdSkippableStateChange": l.onAdSkippableStateChange(); break;
                    case "AdDurationChange": l.onAdDurationChange(); break;
                    case "AdSizeChange": l.onAdSizeChange(); break;
                    // These two names go to the content-video setters of the listener instead of
                    // an ad callback.
                    case "ContentPause": l.setContentVidPause(); break;
                    case "ContentPlay": l.setContentVidPlay(); break;
                    default: l.onAdLog("unknown event " + name);
                }
            }
        });
    }

    @JavascriptInterface
    public void clickThru(final String url, final String id, final boolean playerHandles) {
        handler.post(new Runnable() {
            public void run() {
                // url, id and playerHandles are handed over unchanged, and the listener decides
                // what to do with them.
                if (model.getVpaidInterfaceListener() != null) model.getVpaidInterfaceListener().onAdClickThru(url, id, playerHandles);
            }
        });
    }

    @JavascriptInterface
    public void error(final String message) {
        handler.post(new Runnable() {
            public void run() {
                if (model.getVpaidInterfaceListener() != null) model.getVpaidInterfaceListener().onAdError(message);
            }
        });
    }

    @JavascriptInterface
    public void log(final String message) {
        handler.post(new Runnable() {
            public void run() {
                if (model.getVpaidInterfaceListener() != null) model.getVpaidInterfaceListener().onAdLog(message);
            }
        });
    }
}
