/*
 * Every account and ad event of BDArenaConnectorListener gets an empty body here. The module
 * listeners are not implemented, so a subclass that wants chat, play, leaderboard, achievement or
 * push results must also implement those interfaces itself.
 */
package com.calrolin.bdarenaconnector.core;

import java.util.List;

import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

/**
 * BDArenaConnectorListener with empty bodies: an observer overrides only the events it needs.
 */
public class BDArenaConnectorAdapter implements BDArenaConnectorListener {

	/**
	 * As the core sends it, hasBeenChanged carries the gate's authenticated flag and
	 * changedAccounts is always false. No call is made at all when the gate has no local player
	 * data.
	 */
	public void arenaConnectorAuthReceivedForLocalPlayerWithData(BDArenaPlayerData playerData, boolean hasBeenChanged, boolean changedAccounts) {}
	/**
	 * Also reached when the gate's auth fails with a JSONException, which the core wraps as a
	 * BDArenaError with code -1 and the exception message under "description".
	 */
	public void arenaConnectorAuthFailedForLocalPlayerWithError(BDArenaError error) {}
	public void arenaConnectorLoginSuccessForLocalPlayerWithData(BDArenaPlayerData playerData) {}
	public void arenaConnectorLoginFailedForLocalPlayerWithError(BDArenaError error) {}
	public void arenaConnectorLogoutSuccess() {}
	public void arenaConnectorLogoutFailedForLocalPlayerWithError(BDArenaError error) {}
	public void arenaConnectorRegisterProfileSuccessForLocalPlayerWithData(BDArenaPlayerData playerData) {}
	public void arenaConnectorRegisterProfileFailedForLocalPlayerWithError(BDArenaError error) {}
	/**
	 * The core tells the chat and play modules about the update before this runs.
	 */
	public void arenaConnectorUpdateProfileSuccessForLocalPlayerWithData(BDArenaPlayerData playerData) {}
	public void arenaConnectorUpdateProfileFailedForLocalPlayerWithError(BDArenaError error) {}
	public void arenaConnectorDeleteAccountSuccess() {}
	public void arenaConnectorDeleteAccountFailedForLocalPlayerWithError(BDArenaError error) {}
	public void arenaConnectorResetPasswordSuccessForPlayerWithEmail(String email) {}
	public void arenaConnectorResetPasswordFailedForPlayerWithError(BDArenaError error) {}
	public void arenaConnectorGetPlayerInfoSuccessfullyCompletedWithData(BDArenaPlayerData playerData) {}
	public void arenaConnectorGetPlayerInfoFailedWithError(BDArenaError error) {}
	public void arenaConnectorGetPlayersInfoSuccessfullyCompletedWithArray(List<BDArenaPlayerData> players) {}
	public void arenaConnectorGetPlayersInfoFailedWithError(BDArenaError error) {}
	/**
	 * The ad callbacks from here down belong to BDArenaAdvConnectorListener. The core's dispatcher
	 * sends them to every registered observer, since BDArenaConnectorListener extends that
	 * interface.
	 */
	public void arenaAdvConnectorWillStartRequestForBannerViewWithParams(LinearLayout bv) {}
	public void arenaAdvConnectorDidReceiveAdForBannerView(LinearLayout bv) {}
	public void arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(LinearLayout bv, BDArenaError error) {}
	public void arenaAdvConnectorInterstitialAdLoaded() {}
	public void arenaAdvConnectorInterstitialAdOpened() {}
	public void arenaAdvConnectorInterstitialDidFailToReceiveAd(BDArenaError error) {}
	public void arenaAdvConnectorInterstitialAdLeftApplication() {}
	public void arenaAdvConnectorInterstitialAdClosed() {}
	public void arenaAdvConnectorInterstitialAdClicked() {}
	public void arenaAdvConnectorGhostOverWillPresentLandingScreen() {}
	public void arenaAdvConnectorGhostOverDidChangeMuteState(boolean muted) {}
	/**
	 * The ghost-over callbacks pass times as long, while the clip callbacks below use double. Keep
	 * each signature as declared: a method with other parameter types would be an overload and
	 * would never be called.
	 */
	public void arenaAdvConnectorGhostOverPauseOnUnsupportedOrientationTimedOut(long time) {}
	public void arenaAdvConnectorGhostOverDidReachCompletion(long time) {}
	public void arenaAdvConnectorGhostOverDidUpdateAdPlaybackTime(long time, long duration) {}
	public void arenaAdvConnectorGhostOverDidBreak(long time) {}
	public void arenaAdvConnectorGhostOverDidStartPlaybackAd(long time) {}
	public void arenaAdvConnectorGhostOverDidFailToReceiveAd(BDArenaError e) {}
	public void arenaAdvConnectorGhostOverReadyToPlay() {}
	public void arenaAdvConnectorWillStartRequestForFullscreenBannerView(LinearLayout fsb) {}
	public void arenaAdvConnectorDidReceiveAdForFullscreenBannerView(LinearLayout fsb) {}
	public void arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(LinearLayout fsb, BDArenaError e) {}
	public void arenaAdvConnectorWillPresentLandingScreen(WebView adView) {}
	/**
	 * Clip callbacks identify the ad by the RelativeLayout it was requested in, so one observer
	 * can tell several clips apart.
	 */
	public void arenaAdvConnectorClipReadyToPlay(RelativeLayout clip) {}
	public void arenaAdvConnectorClipReadyToSkip(RelativeLayout clip) {}
	public void arenaAdvConnectorClipDidFailToReceiveAd(RelativeLayout clip, BDArenaError e) {}
	public void arenaAdvConnectorClipDidFinishPlayback(RelativeLayout clip, int reason) {}
	public void arenaAdvConnectorClipDidUpdateAdPlaybackTimeAndDuration(RelativeLayout clip, double time, double duration) {}
}
