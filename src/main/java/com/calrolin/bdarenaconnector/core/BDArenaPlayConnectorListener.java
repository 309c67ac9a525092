/*
 * Callback contract for the play daemon, covering tables and registration to them, challenges
 * (creation, invitations, start, leaving, cancellation), matches with their messages and player
 * lists, and the connection itself. Nearly every callback passes first the BDArenaPlayConnector
 * that raised it, so one observer can tell several connectors apart. Failures carry a BDArenaError
 * whose domain, code and description say what went wrong. The remaining String and int parameters
 * have no names beyond text and value, so their position in each signature is the only contract.
 */
package com.calrolin.bdarenaconnector.core;

import com.calrolin.bdarenaconnector.data.BDArenaMatchData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaTableData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import java.util.ArrayList;

/**
 * Results of BDArenaPlayConnector, received by BDArenaConnectorCore.
 */
public interface BDArenaPlayConnectorListener {

	public void arenaPlayAlreadyRegisteredToTable(BDArenaPlayConnector connector, String text);
	/**
	 * Challenge failures pass a String alongside the BDArenaError, while
	 * arenaPlayChallengeCreationFailed and arenaPlayRequestDidFail pass the error alone.
	 */
	public void arenaPlayChallengeCancellationFailed(BDArenaPlayConnector connector, String text, BDArenaError error);
	public void arenaPlayChallengeCancellationSuccessfullyCompleted(BDArenaPlayConnector connector, String text);
	public void arenaPlayChallengeCancelled(BDArenaPlayConnector connector, String text, int value);
	public void arenaPlayChallengeCreationFailed(BDArenaPlayConnector connector, BDArenaError error);
	/**
	 * The creation and invitation callbacks both deliver a player list as an ArrayList. The
	 * invitation variant also puts the inviting player, as BDArenaPlayerData, ahead of the other
	 * arguments.
	 */
	public void arenaPlayChallengeCreationSuccessfullyCompleted(BDArenaPlayConnector connector, String text1, String text2, String text3, ArrayList<BDArenaPlayerData> list, int value);
	public void arenaPlayChallengeInvitationReceivedFromPlayer(BDArenaPlayConnector connector, BDArenaPlayerData player, String text1, String text2, String text3, ArrayList<BDArenaPlayerData> list, int value);
	public void arenaPlayChallengeSuccessfullyLeft(BDArenaPlayConnector connector, String text);
	/**
	 * These connection lifecycle callbacks, together with
	 * arenaPlayLocalPlayerDidLoginFromDifferentDevice, take no connector argument. An observer
	 * with several connectors therefore cannot tell from the call which one it concerns.
	 */
	public void arenaPlayConnectionDidClose();
	public void arenaPlayConnectionEstablished();
	public void arenaPlayConnectionFailed(BDArenaError error);
	public void arenaPlayDidRemoveTableTableWithId(BDArenaPlayConnector connector, String text);
	public void arenaPlayInvitationAcceptanceToChallengeDidFail(BDArenaPlayConnector connector, String text, BDArenaError error);
	public void arenaPlayInvitationRefusalToChallengeDidFail(BDArenaPlayConnector connector, String text, BDArenaError error);
	public void arenaPlayInvitationToChallengeAcceptedByPlayer(BDArenaPlayConnector connector, String text, int value);
	public void arenaPlayInvitationToChallengeRefusedByPlayer(BDArenaPlayConnector connector, String text, int value);
	public void arenaPlayInvitationToChallengeSuccessfullyAccepted(BDArenaPlayConnector connector, String text);
	public void arenaPlayInvitationToChallengeSuccessfullyRefused(BDArenaPlayConnector connector, String text);
	public void arenaPlayLeaveChallengeDidFail(BDArenaPlayConnector connector, String text, BDArenaError error);
	public void arenaPlayLeaveMatchWithIdDidFailWithError(BDArenaPlayConnector connector, int value, BDArenaError error);
	public void arenaPlayLocalPlayerDidLoginFromDifferentDevice();
	public void arenaPlayMatchDidStart(BDArenaPlayConnector connector, BDArenaMatchData match);
	public void arenaPlayMatchSuccessfullyLeft(BDArenaPlayConnector connector, int value);
	/**
	 * Overloaded with the next method, which adds a second int, and an implementer must provide
	 * both.
	 */
	public void arenaPlayMessageSuccessfullySentInMatch(BDArenaPlayConnector connector, String text, int value);
	public void arenaPlayMessageSuccessfullySentInMatch(BDArenaPlayConnector connector, String text, int value1, int value2);
	public void arenaPlayNewMessageReceivedInMatch(BDArenaPlayConnector connector, String text, BDArenaPlayerData player, int value);
	public void arenaPlayNotRegisteredToTable(BDArenaPlayConnector connector, String text);
	public void arenaPlayParamReceivedForTable(BDArenaPlayConnector connector, String text1, String text2);
	public void arenaPlayPlayerLeftChallenge(BDArenaPlayConnector connector, int value, String text);
	public void arenaPlayPlayerLeftMatch(BDArenaPlayConnector connector, int value1, int value2);
	/**
	 * The two player-list callbacks differ in their last argument, a String in one and an int in
	 * the other, so an observer must handle both shapes.
	 */
	public void arenaPlayPlayersListReceived(BDArenaPlayConnector connector, ArrayList<BDArenaPlayerData> list, String text);
	public void arenaPlayPlayersListReceivedForMatch(BDArenaPlayConnector connector, ArrayList<BDArenaPlayerData> list, int value);
	public void arenaPlayReadyToStartChallenge(BDArenaPlayConnector connector, String text1, String text2, int value, String text3, ArrayList<BDArenaPlayerData> list, BDArenaPlayerData player);
	public void arenaPlayRegistrationToTableSuccessfullyCompleted(BDArenaPlayConnector connector, String text1, String text2);
	public void arenaPlayRequestDidFail(BDArenaPlayConnector connector, BDArenaError error);
	public void arenaPlayStartChallengeDidFail(BDArenaPlayConnector connector, String text, BDArenaError error);
	public void arenaPlayStatusReceivedForPlayer(BDArenaPlayConnector connector, int value1, int value2);
	/**
	 * Delivers tables as BDArenaTableData, each with its own player counts and registration flag;
	 * the two int arguments are passed through unnamed.
	 */
	public void arenaPlayTablesListReceived(BDArenaPlayConnector connector, ArrayList<BDArenaTableData> list, int value1, int value2);
	public void arenaPlayUnregistrationFailedFromTable(BDArenaPlayConnector connector, String text);
	public void arenaPlayUnregistrationSuccessfullyCompletedFromTable(BDArenaPlayConnector connector, String text);
}
