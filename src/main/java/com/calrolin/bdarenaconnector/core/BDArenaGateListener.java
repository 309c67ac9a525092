/*
 * Callback contract that a caller implements to learn the outcome of gate operations. Most
 * operations report through a success and failure pair: login, logout, account deletion, single
 * and multiple player info, profile update, profile registration and password reset. Failures
 * carry a BDArenaError. authFailedForLocalPlayerWithError is overloaded, once for a JSONException
 * and once for a BDArenaError, so an implementer has to handle both forms. Three further callbacks
 * report progress rather than results: a started background task by its integer id, app data as a
 * raw JSONObject, and the final authenticated state together with a forced flag.
 */
package com.calrolin.bdarenaconnector.core;

import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is abstract, so an implementer must supply all twenty-one callbacks, even those it
 * never needs; a caller holding this type can invoke any of them without a check.
 */
public interface BDArenaGateListener {
	/**
	 * Method executed when the logout process ended as expected.
	 */
	void arenaGateLogoutSuccess();
	
	/**
	 * Method executed when the delete account process ended as expected.
	 */
	void arenaGateDeleteAccountSuccess();
	
	/**
	 * Method executed when the login process has been successfully completed.
	 * 
	 * @param	playerData			Object containing the local player data retrieved from Arena.
	 */
	void loginSuccessForLocalPlayerWithData(BDArenaPlayerData playerData);
	
	/**
	 * Method executed when a generic error occours during the login process of the current player.
	 * 
	 * @param	error			The object that encapsules information about the occoured error
	 */
	void loginFailedForLocalPlayerWithError(BDArenaError error);
	
	/**
	 * Method executed when an error occours during auth.
	 * 
	 * @param	authError		The object that encapsules information about the occoured error
	 */
	void authFailedForLocalPlayerWithError(JSONException authError);
	
	/**
	 * Method executed when an error occours during auth.
	 * 
	 * @param	authError		The object that encapsules information about the occoured error
	 */
	void authFailedForLocalPlayerWithError(BDArenaError authError);
	
	/**
	 * Method executed when the data requested by the player has been retrieved and sent by Arena.
	 * 
	 * @param	data			Object containing all player's data requested from Arena.
	 */
	void getPlayerInfoSuccessfullyCompletedWithData(BDArenaPlayerData data);
	
	/**
	 * Method executed when a generic error occours during the request of player info.
	 * 
	 * @param	error			The object that encapsules informations about the occoured error 
	 */
	void getPlayerInfoFailedWithError(BDArenaError error);
	
	/**
	 * Method executed when the data requested by the player has been retrieved and sent by Arena.
	 * 
	 * @param	players			An array containing objects filled with all player's data requested from Arena,
	 * 							or an empty array when no data have been retrieved.
	 */
	void getPlayersInfoSuccessfullyCompletedWithArray(List<BDArenaPlayerData> players);
	
	/**
	 * Method executed when a generic error occours during the request of players info.
	 * 
	 * @param	error			The object that encapsules informations about the occoured error
	 */
	void getPlayersInfoFailedWithError(BDArenaError error);
	
	/**
	 * Method executed when an error occours during the logout of the local player.
	 */
	void logoutFailedForLocalPlayerWithError(BDArenaError error);
	
	/**
	 * Method executed when an error occours during the delete account process.
	 */
	void deleteAccountFailedForLocalPlayerWithError(BDArenaError error);
	
	/**
	 * Method executed when the data requested by the player has been retrieved and sent by Arena.
	 * 
	 * @param	data			Object containing the local player new data retrieved from Arena
	 */
	void updateProfileSuccessForLocalPlayerWithData(BDArenaPlayerData data);
	
	/**
	 * Method executed when a generic error occours during the update of the local player's profile.
	 * 
	 * @param	error			The object that encapsules informations about the occoured error
	 */
	void updateProfileFailedForLocalPlayerWithError(BDArenaError error);
	
	/**
	 * Method executed when the data requested by the player has been retrieved and sent by Arena.
	 * 
	 * @param	data			Object containing all player's data requested from Arena.
	 */
	void registerProfileSuccessForLocalPlayerWithData(BDArenaPlayerData data);
	
	/**
	 * Method executed when a generic error occours during the register of the local player's profile.
	 * 
	 * @param	error			The object that encapsules informations about the occoured error
	 */
	void registerProfileFailedForLocalPlayerWithError(BDArenaError error);
	
	/**
	 * Method executed when the reset password process has been successfully completed for the given player.
	 * 
	 * @param	email			The email address of the player for which the password has been reset.
	 */
	void resetPasswordSuccessForPlayerWithEmail(String email);
	
	/**
	 * Method executed when the remote server respond to the reset password request of the player with an error.
	 * 
	 * @param	error			The object that encapsules informations about the occoured error
	 */
	void resetPasswordFailedForPlayerWithError(BDArenaError error);

	/**
	 * Method executed when the manager starts a background task.
	 * 
	 * @param	task			Identifies the started background task.
	 */
	void didStartTask(int task);
	
	/**
	 * Method executed when the array containing all app information has been received by the remote server.
	 */
	void appDataReceived(JSONObject data);
	
	/**
	 * Method executed when the manager has set all information about the local player authentication.
	 * 
	 * @param	authenticated	Indicates if the local player is authenticated or not
	 */
	void performDidAuthForLocalPlayer(boolean authenticated, boolean forced);
}
