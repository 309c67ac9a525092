/*
 * Events the GhostOver player reports to its owner. BDArenaGhostOver's inner listener forwards
 * most of them and ignores the quartile events.
 */
package com.calrolin.bdarenaconnector.ghostover.player;

/**
 * Events of BDArenaGhostOverPlayer; times in milliseconds.
 */
public interface BDArenaGhostOverPlayerListener {
	public void playerSetupDidSucceed();
	public void playerSetupDidFail();
	public void playerDidStartPlaybackAd(long duration);
	public void playerDidReachFirstQuartile(long time);
	public void playerDidReachMidPoint(long time);
	public void playerDidReachThirdQuartile(long time);
	public void playerDidReachCompletion(long time);
	public void playerDidUpdateAdPlaybackTime(long time, long duration);
	public void playerDidBreak(long time);
	public void playerDidChangeMuteState(boolean muted);
	public void playerDidTapCallToAction(String actionId);
	/**
	 * The only value here given in whole seconds rather than milliseconds.
	 */
	public void playerPauseOnUnsupportedOrientationTimedOut(int timeoutSecs);
}
