/*
 * Events a GhostOver ad reports to the game: failure to fetch, readiness, playback progress and
 * completion, interruption, mute changes and the landing screen, plus a query for the current
 * activity.
 */
package com.calrolin.bdarenaconnector.ghostover;

import android.app.Activity;

import com.calrolin.bdarenaconnector.exception.BDArenaError;

/**
 * Events of a GhostOver ad (see BDArenaGhostOver).
 */
public interface BDArenaGhostOverListener {
	public void arenaGhostOverReadyToPlay(BDArenaGhostOver ghostover);
	/**
	 * BDArenaGhostOver sends every failure with domain "ArenaErrorDomain", code 801 and
	 * description "No ad available", whatever the cause.
	 */
	public void arenaGhostOverDidFailToReceiveAd(BDArenaGhostOver ghostover, BDArenaError error);
	public void arenaGhostOverDidStartPlayback(BDArenaGhostOver ghostover, long duration);
	public void arenaGhostOverDidUpdatePlaybackTime(BDArenaGhostOver ghostover, long time, long duration);
	public void arenaGhostOverDidReachCompletion(BDArenaGhostOver ghostover, long time);
	public void arenaGhostOverDidBreak(BDArenaGhostOver ghostover, long time);
	public void arenaGhostOverDidChangeMuteState(BDArenaGhostOver ghostover, boolean muted);
	/**
	 * The player's timeoutSecs widened to long, so unlike the other times it is in seconds.
	 */
	public void arenaGhostOverPauseOnUnsopportedOrientationTimedOut(BDArenaGhostOver ghostover, long timeout);
	public void arenaGhostOverWillPresentLandingScreen(BDArenaGhostOver ghostover);
	public Activity arenaGhostOverGetCurrentActivityForGhostOver(BDArenaGhostOver ghostover);
}
