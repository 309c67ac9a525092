/*
 * Account results of the gate as forwarded by the core, plus the ad events inherited from
 * BDArenaAdvConnectorListener. The core queues or runs each event per observer in registration
 * order, and an observer registered twice is kept once.
 */
package com.calrolin.bdarenaconnector.core;

import java.util.List;

import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

/**
 * Observer of the SDK's events (BDArenaConnector.registerEventsObserver): the account events here
 * and the ad events of BDArenaAdvConnectorListener. An observer that also implements a module's
 * listener (BDArenaLeaderboardsListener, BDArenaAchievementsListener, BDArenaPushListener,
 * BDArenaChatConnectorListener, BDArenaPlayConnectorListener) receives that module's results too.
 * Every event arrives on the main thread.
 */
public interface BDArenaConnectorListener extends BDArenaAdvConnectorListener {

	/**
	 * As the core sends it, changedAccounts is always false and hasBeenChanged carries the gate's
	 * authenticated flag. No call is made if the gate has no local player data.
	 */
	public void arenaConnectorAuthReceivedForLocalPlayerWithData(BDArenaPlayerData playerData, boolean hasBeenChanged, boolean changedAccounts);
	public void arenaConnectorAuthFailedForLocalPlayerWithError(BDArenaError error);
	public void arenaConnectorLoginSuccessForLocalPlayerWithData(BDArenaPlayerData playerData);
	public void arenaConnectorLoginFailedForLocalPlayerWithError(BDArenaError error);
	public void arenaConnectorLogoutSuccess();
	public void arenaConnectorLogoutFailedForLocalPlayerWithError(BDArenaError error);
	public void arenaConnectorRegisterProfileSuccessForLocalPlayerWithData(BDArenaPlayerData playerData);
	public void arenaConnectorRegisterProfileFailedForLocalPlayerWithError(BDArenaError error);
	/**
	 * Raised only after the core has told the chat and play modules of the new profile.
	 */
	public void arenaConnectorUpdateProfileSuccessForLocalPlayerWithData(BDArenaPlayerData playerData);
	public void arenaConnectorUpdateProfileFailedForLocalPlayerWithError(BDArenaError error);
	public void arenaConnectorDeleteAccountSuccess();
	public void arenaConnectorDeleteAccountFailedForLocalPlayerWithError(BDArenaError error);
	public void arenaConnectorResetPasswordSuccessForPlayerWithEmail(String email);
	public void arenaConnectorResetPasswordFailedForPlayerWithError(BDArenaError error);
	public void arenaConnectorGetPlayerInfoSuccessfullyCompletedWithData(BDArenaPlayerData playerData);
	public void arenaConnectorGetPlayerInfoFailedWithError(BDArenaError error);
	/**
	 * Every observer gets the same List instance, so none should change it.
	 */
	public void arenaConnectorGetPlayersInfoSuccessfullyCompletedWithArray(List<BDArenaPlayerData> players);
	public void arenaConnectorGetPlayersInfoFailedWithError(BDArenaError error);
}
