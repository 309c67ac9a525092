/*
 * Defines the callbacks through which the connector reports ad events to the host app, grouped by
 * format: banner, interstitial, ghost over, fullscreen banner, landing screen and clip. The host
 * implements every method.
 */
package com.calrolin.bdarenaconnector.core;

import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.exception.BDArenaError;

public interface BDArenaAdvConnectorListener {
	//BDArena - Banner
	public void arenaAdvConnectorWillStartRequestForBannerViewWithParams(LinearLayout bv);
	public void arenaAdvConnectorDidReceiveAdForBannerView(LinearLayout bv);
	public void arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(LinearLayout bv, BDArenaError error);
	
	//BDArena - Interstitial
	public void arenaAdvConnectorInterstitialAdLoaded();
	public void arenaAdvConnectorInterstitialAdOpened();
	public void arenaAdvConnectorInterstitialDidFailToReceiveAd(BDArenaError error);
	public void arenaAdvConnectorInterstitialAdLeftApplication();
	public void arenaAdvConnectorInterstitialAdClosed();
	public void arenaAdvConnectorInterstitialAdClicked();
	
	//Ghost Over
	public void arenaAdvConnectorGhostOverWillPresentLandingScreen();
	public void arenaAdvConnectorGhostOverDidChangeMuteState(boolean muted);
	public void arenaAdvConnectorGhostOverPauseOnUnsupportedOrientationTimedOut(long time);
	public void arenaAdvConnectorGhostOverDidReachCompletion(long time);
	public void arenaAdvConnectorGhostOverDidUpdateAdPlaybackTime(long time, long duration);
	public void arenaAdvConnectorGhostOverDidBreak(long time);
	public void arenaAdvConnectorGhostOverDidStartPlaybackAd(long time);
	public void arenaAdvConnectorGhostOverDidFailToReceiveAd(BDArenaError e);
	public void arenaAdvConnectorGhostOverReadyToPlay();
	
	//Banner Fullscreen
	public void arenaAdvConnectorWillStartRequestForFullscreenBannerView(LinearLayout fsb);
	public void arenaAdvConnectorDidReceiveAdForFullscreenBannerView(LinearLayout fsb);
	public void arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(LinearLayout fsb, BDArenaError e);
	
	public void arenaAdvConnectorWillPresentLandingScreen(WebView adView);
	
	//Clip
	public void arenaAdvConnectorClipReadyToPlay(RelativeLayout clip);
	/**
	 * Fired once per ad when the configured skip delay has elapsed.
	 */
	public void arenaAdvConnectorClipReadyToSkip(RelativeLayout clip);
	/**
	 * Fired with error code 801 after every tag has been tried without success.
	 */
	public void arenaAdvConnectorClipDidFailToReceiveAd(RelativeLayout clip, BDArenaError e);
	/**
	 * The clip manager passes reason 1 for completed playback or an opened landing screen, and 2
	 * for a skip.
	 */
	public void arenaAdvConnectorClipDidFinishPlayback(RelativeLayout clip, int reason);
	/**
	 * Time and duration come straight from the player; the clip manager divides the time by 1000
	 * to get seconds.
	 */
	public void arenaAdvConnectorClipDidUpdateAdPlaybackTimeAndDuration(RelativeLayout clip, double time, double duration);
}
