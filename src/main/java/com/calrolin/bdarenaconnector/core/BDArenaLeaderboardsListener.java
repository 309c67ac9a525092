/*
 * Callback contract for leaderboard requests: each request type has a success callback and a
 * failure callback carrying a BDArenaError. Each callback repeats the leaderboard id, and for
 * player lookups the auid, so an observer can match a result to the request it made.
 * BDLeaderboardsFragment implements this through an inner observer that fills its list from the
 * leaderboard and score results and leaves the rest empty.
 */
package com.calrolin.bdarenaconnector.core;

import com.calrolin.bdarenaconnector.data.BDArenaLeaderboardData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaScoreData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import java.util.List;

/**
 * Results of BDArenaLeaderboards, received by BDArenaConnectorCore.
 */
public interface BDArenaLeaderboardsListener {

	public void arenaLeaderboardsGetLeaderboardsDidFailWithError(BDArenaError error);
	public void arenaLeaderboardsGetLeaderboardsSuccessfullyCompletedWithArray(List<BDArenaLeaderboardData> leaderboards);
	public void arenaLeaderboardsGetScoreForLeaderboardWithIdDidFailWithError(int leaderboardId, BDArenaError error);
	public void arenaLeaderboardsGetScoreForLeaderboardWithIdSuccessfullyCompletedWithArray(int leaderboardId, List<BDArenaScoreData> scores);
	public void arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(int auid, int leaderboardId, BDArenaError error);
	public void arenaLeaderboardsGetScoreForPlayerWithAuidSuccessfullyCompleted(int auid, int score, int placement, BDArenaPlayerData player, int leaderboardId);
	/**
	 * Overloaded with the next method, and an implementer must provide both. Only the
	 * four-argument form carries the old score, the new score and the placement.
	 */
	public void arenaLeaderboardsPostScoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId);
	public void arenaLeaderboardsPostScoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId, int oldScore, int newScore, int placement);
	public void arenaLeaderboardsPostScoreToLeaderboardWithIdDidFailWithError(int leaderboardId, BDArenaError error);
	public void arenaLeaderboardsSetHighscoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId, int oldHighscore, int highscore, int placement, boolean didOverwrite);
	public void arenaLeaderboardsSetHighscoreToLeaderboardWithIdDidFailWithError(int leaderboardId, BDArenaError error);
	/**
	 * The same pairing as for posting: the three-argument overload adds the score and placement.
	 */
	public void arenaLeaderboardsSetScoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId);
	public void arenaLeaderboardsSetScoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId, int score, int placement);
	public void arenaLeaderboardsSetScoreToLeaderboardWithIdDidFailWithError(int leaderboardId, BDArenaError error);
}
