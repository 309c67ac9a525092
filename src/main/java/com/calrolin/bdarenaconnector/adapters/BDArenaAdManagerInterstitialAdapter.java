/*
 * Bridges a Google mobile ads mediation interstitial custom event to the BDArenaConnector
 * singleton. requestInterstitialAd stores the mediation listener and replaces any earlier arena
 * observer with a new one. Only when a local player is authenticated does it register that
 * observer and ask the connector to load an ad. The inner observer forwards each connector
 * interstitial event to the stored mediation listener, showInterstitial hands display to the
 * connector, and onDestroy unregisters the current observer.
 */
package com.calrolin.bdarenaconnector.adapters;

import android.content.Context;
import android.os.Bundle;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorListener;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class BDArenaAdManagerInterstitialAdapter implements CustomEventInterstitial {
    
    /**
     * Observer created by the latest request; kept so it can be unregistered on the next request
     * or in onDestroy.
     */
    private BDArenaConnectorListener arenaListener;
    /**
     * Listener from the latest request; the observer reads this outer field, so events always go
     * to whichever listener was stored last.
     */
    private CustomEventInterstitialListener interstitialListener;
	
	public void onDestroy() {
		if (arenaListener != null)
			BDArenaConnector.getInstance().unregisterEventsObserver(arenaListener);
	}
	
	public void onPause() {
		
	}
	public void onResume() {
		
	}
	public void requestInterstitialAd(Context context, CustomEventInterstitialListener _interstitialListener, String parameter, MediationAdRequest mediationAdRequest, Bundle customEventExtra) {
		
		interstitialListener = _interstitialListener;
		// Unregister the previous observer first; otherwise both stay registered and, since they
		// share the listener field, each event would be forwarded twice.
		if (arenaListener != null)
			BDArenaConnector.getInstance().unregisterEventsObserver(arenaListener);
		arenaListener = new BDArenaListener();
		
		// Without an authenticated player the new observer is never registered and failure is
		// reported at once with code 3, the same code the observer sends when the connector fails
		// to receive an ad.
		if (!BDArenaConnector.getInstance().isLocalPlayerAuthenticated()) {
			interstitialListener.onAdFailedToLoad(3);
		}
		else {
			BDArenaConnector.getInstance().registerEventsObserver(arenaListener);
			BDArenaConnector.getInstance().advRequestInterstitialAd(context);	
		}
	
    }
	
	public void showInterstitial() {
		BDArenaConnector.getInstance().advShowInterstitialAd();
	}
	
	/**
	 * Maps each connector interstitial callback one-to-one onto the matching mediation listener
	 * call.
	 */
	private class BDArenaListener extends BDArenaConnectorAdapter {
		public void arenaAdvConnectorInterstitialAdClicked() {
			if (interstitialListener != null)
				interstitialListener.onAdClicked();
		}
		public void arenaAdvConnectorInterstitialAdClosed() {
			if (interstitialListener != null)
				interstitialListener.onAdClosed();
		}
		public void arenaAdvConnectorInterstitialAdLeftApplication() {
			if (interstitialListener != null)
				interstitialListener.onAdLeftApplication();
		}
		public void arenaAdvConnectorInterstitialAdLoaded() {
			if (interstitialListener != null)
				interstitialListener.onAdLoaded();
		}
		public void arenaAdvConnectorInterstitialAdOpened() {
			if (interstitialListener != null)
				interstitialListener.onAdOpened();
		}
		/**
		 * The BDArenaError details are not passed on; mediation only receives the fixed code 3.
		 */
		public void arenaAdvConnectorInterstitialDidFailToReceiveAd(BDArenaError error) {
			if (interstitialListener != null)
				interstitialListener.onAdFailedToLoad(3);
		}
	}

	
}
