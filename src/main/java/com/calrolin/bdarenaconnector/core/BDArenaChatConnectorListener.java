/*
 * Chat module results, delivered by the core's proxy dispatcher. Each call runs once per
 * registered observer that implements this interface: inline when raised on the main thread, and
 * otherwise posted there. Observers that implement only BDArenaConnectorListener never see these.
 * An exception thrown inside an observer's method is rethrown as a RuntimeException on the main
 * thread.
 */
package com.calrolin.bdarenaconnector.core;

import com.calrolin.bdarenaconnector.data.BDArenaChatHistoryItemData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaRoomData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Results of BDArenaChatConnector, received by BDArenaConnectorCore.
 */
public interface BDArenaChatConnectorListener {

	public void arenaChatConnectionDidClose();
	public void arenaChatConnectionEstabilished();
	public void arenaChatConnectionFailedWithError(BDArenaError error);
	/**
	 * The three ignore-ending outcomes (already set, succeeded, failed) arrive on separate
	 * methods, each with an int first; only the failure adds a BDArenaError.
	 */
	public void arenaChatEndIgnoringMessageAlreadySetForPlayerWithAuid(int value);
	public void arenaChatEndIgnoringMessageDidSucceedForPlayerWithAuid(int value);
	public void arenaChatEndIgnoringMessageFromPlayerWithAuidDidFail(int value, BDArenaError error);
	public void arenaChatHistoryFailedToClear(String text, BDArenaError error);
	public void arenaChatHistoryFailedToReceive(String text, BDArenaError error);
	public void arenaChatHistoryPrivateFailedToClear(int value, BDArenaError error);
	public void arenaChatHistoryPrivateFailedToReceive(int value, BDArenaError error);
	public void arenaChatHistoryPrivateSuccessfullyCleared(int value);
	/**
	 * Every observer receives the same list object, because the dispatcher captures the argument
	 * array once and reuses it for each observer; copy the list before changing it.
	 */
	public void arenaChatHistoryPrivateSuccessfullyReceived(ArrayList<BDArenaChatHistoryItemData> list, int value1, int value2);
	public void arenaChatHistorySuccessfullyCleared(String text);
	public void arenaChatHistorySuccessfullyReceived(ArrayList<BDArenaChatHistoryItemData> list, String text, int value);
	public void arenaChatIgnoredPlayersListReceived(ArrayList<BDArenaPlayerData> list);
	public void arenaChatJoinRoomDidFailWithError(String text, BDArenaError error);
	public void arenaChatLocalPlayerDidLoginFromDifferentDevice();
	public void arenaChatMessageFailedToSendBecauseLocalPlayerIsIgnoredByPlayerWithAuid(int value);
	public void arenaChatMessageFailedToSendBecauseLocalPlayerIsRestrictedInRoom(String text);
	public void arenaChatMessageSuccessfullySentInRoom(String text);
	public void arenaChatMessageSuccessfullySentToPlayer(int value);
	public void arenaChatNewMessageReceivedInRoomFromPlayer(String text1, String text2, BDArenaPlayerData player);
	public void arenaChatNewPrivateMessageReceivedFromPlayer(String text, BDArenaPlayerData player);
	public void arenaChatNotificationEndIgnoringMessagesReceivedFromPlayer(BDArenaPlayerData player);
	public void arenaChatNotificationLocalPlayerDidUpdateInfoAndAdministrationRoleStatus(BDArenaPlayerData player, int value);
	public void arenaChatNotificationRemotePlayerDidUpdateInfo(BDArenaPlayerData player1, BDArenaPlayerData player2);
	public void arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForLocalPlayer(int value1, int value2, String text, BDArenaPlayerData player);
	public void arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForPlayer(int value1, int value2, BDArenaPlayerData player1, String text, BDArenaPlayerData player2);
	public void arenaChatNotificationStartIgnoringMessagesReceivedFromPlayer(BDArenaPlayerData player);
	public void arenaChatNumberOfPlayersGlobal(int value);
	/**
	 * The room count comes with the room's text; the global variant above carries no room.
	 */
	public void arenaChatNumberOfPlayersInRoom(int value, String text);
	public void arenaChatPlayerJoinedRoom(BDArenaPlayerData player, String text);
	public void arenaChatPlayerLeftRoom(BDArenaPlayerData player, String text);
	public void arenaChatPlayersListReceivedForRoom(String text, ArrayList<BDArenaPlayerData> list);
	/**
	 * A generic request failure with only a BDArenaError, separate from the per-operation failures
	 * that also carry a room text or an int.
	 */
	public void arenaChatRequestDidFail(BDArenaError error);
	public void arenaChatRestrictionMaskAlreadySet(int value1, int value2, String text);
	public void arenaChatRestrictionMaskDidFailWithError(int value1, int value2, String text, BDArenaError error);
	public void arenaChatRestrictionMaskReceivedForPlayer(int value1, int value2, String text);
	public void arenaChatRestrictionMaskSuccessfullyUpdated(int value1, int value2, int value3, String text);
	/**
	 * Being a TreeMap, the map iterates its String keys in natural sorted order; as with the
	 * lists, all observers share the one instance.
	 */
	public void arenaChatRestrictionsReceivedForRoomsGlobal(TreeMap<String,ArrayList<BDArenaPlayerData>> map);
	public void arenaChatRoomAlreadyJoined(String text);
	/**
	 * Two overloads: the dispatcher invokes exactly the Method the chat module called, so a call
	 * to one overload never reaches the other.
	 */
	public void arenaChatRoomJoined(String text, int value, ArrayList<BDArenaPlayerData> list);
	public void arenaChatRoomJoined(String text, int value1, ArrayList<BDArenaPlayerData> list, int value2, int value3);
	public void arenaChatRoomLeft(String text);
	public void arenaChatRoomsListReceived(ArrayList<BDArenaRoomData> list);
	public void arenaChatRoomsListReceivedForPlayer(ArrayList<BDArenaRoomData> list, int value);
	public void arenaChatStartIgnoringMessageAlreadySetForPlayerWithAuid(int value);
	public void arenaChatStartIgnoringMessageDidSucceedForPlayerWithAuid(int value);
	public void arenaChatStartIgnoringMessageFromPlayerWithAuidDidFail(int value, BDArenaError error);
	/**
	 * Two ints and no error argument; this interface has no failure counterpart for the status.
	 */
	public void arenaChatStatusReceivedForPlayerWithAuid(int value1, int value2);
}
