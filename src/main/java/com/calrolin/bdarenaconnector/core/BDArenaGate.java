/*
 * Connects the device to the Arena backend and keeps the local player's session state in memory.
 * Automatic authentication by device identifier goes over a raw TCP socket to a gate host. Login,
 * logout, registration, profile update, password reset, account deletion and player lookups go as
 * Base64-encoded JSON POSTs to a REST URL built from the method name. Every request is a BDParams
 * holding "method" plus a nested "params" map, handed to a matching perform...InBackground method
 * whose result reaches the caller only through BDArenaGateListener callbacks. Successful responses
 * fill the _auid/_nickname/_accessToken/_registered fields, are saved with
 * BDArenaPlayerData.saveData and reloaded into localPlayerData, which later requests read. If the
 * gate fails, the last saved player data allows an offline login, and a 10 second timer on the
 * main looper schedules another authWithUDID; most entry points refuse to run until
 * isLocalPlayerAuthenticated is true.
 */
package com.calrolin.bdarenaconnector.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDHashing;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDArenaGate {
	
	/**
	 * Holds the outcome of one gate exchange: an action code, the player data, a met-before flag
	 * and offline/retry flags. A fresh instance reads as offline and not retrying until its
	 * setters change that.
	 */
	protected class GateConnectorResponse {
		private int action;
		private BDArenaPlayerData localPlayerData;
		private boolean alreadyMet;
		private boolean isOffline = true;
		private boolean retry = false;
		
		public GateConnectorResponse() {}
		
		public int getAction() {
			return action;
		}
		
		public BDArenaPlayerData getLocalPlayerData() {
			return localPlayerData;
		}
		
		public boolean isAlreadyMet() {
			return alreadyMet;
		}
		
		public boolean isOffline() {
			return isOffline;
		}
		
		public boolean isRetry() {
			return retry;
		}
		
		public void setAction(int action) {
			this.action = action;
		}
		
		public void setAlreadyMet(boolean alreadyMet) {
			this.alreadyMet = alreadyMet;
		}
		
		public void setLocalPlayerData(BDArenaPlayerData localPlayerData) {
			this.localPlayerData = localPlayerData;
		}
		
		public void setOffline(boolean isOffline) {
			this.isOffline = isOffline;
		}
		
		public void setRetry(boolean retry) {
			this.retry = retry;
		}
	}
	
	/**
	 * Worker thread that builds the auth_player request and runs the whole gate authentication, so
	 * the blocking socket exchange and the listener callbacks it causes happen off the thread that
	 * called authWithUDID.
	 */
	private class AuthWithUDID extends Thread {
		
		private Context context;
		
		public AuthWithUDID(Context context) {
			this.context = context;
		}
		
		@Override
		public void run() {
			
			Log.d(TAG, "AuthWithUDID is running");
			
			// Marks the auth loop as running. Within this class only the fully successful online
			// path of performAuthInBackground clears it again, so after a failure or an offline
			// login it stays true until setAuthLoopAlreadyInProgress changes it.
			isAuthLoopAlreadyInProgress = true;
			// Every new run clears any retry flag set earlier through setRetry.
			retrying = false;
			
			// Read again on each run, so a sandbox setting changed between retries takes effect on
			// the next attempt.
			String environment = BDArenaSettings.isRunInSandbox() ? "sandbox" : "live";
			
			// Any exception escaping this block, including an unchecked one thrown inside
			// performAuthInBackground, is swallowed by the empty catch below, so the thread ends
			// with no listener callback and no retry timer.
			try {
				BDParams params = new BDParams();
				params.put("method", "auth_player");
				
				// The nested map is the payload the gate receives; the outer map only adds the
				// method name around it.
				BDParams paramsParams = new BDParams();
				paramsParams.put("udid", BDUtils.getUniqueDeviceIdentifier());
				paramsParams.put("advertising_id", BDUtils.getAdvertisingIdentifier());
				// Text device fields are sent as Base64 of their platform-default bytes. The
				// Android version int is first turned into decimal text, so a version of 33
				// becomes "33" before encoding; udid, advertising id and app key go as returned.
				paramsParams.put("device_system_name", BDBase64.encodeBytes("Android".getBytes()));
				paramsParams.put("device_system_version", BDBase64.encodeBytes(Integer.valueOf(BDUtils.getAndroidVersion()).toString().getBytes()));
				paramsParams.put("device_model", BDBase64.encodeBytes(BDUtils.getDeviceModel().getBytes()));
				paramsParams.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
				paramsParams.put("environment", environment);
				paramsParams.put("app_version", BDUtils.getAppVersion(this.context));
				paramsParams.put("app_identifier", BDUtils.getAppPackageName(this.context));
				// Fixed SDK version string, the same one printed in the connect log of
				// performAuthInBackground.
				paramsParams.put("sdk_version", "6.0.0");
				
				params.put("params", paramsParams);
				
				performAuthInBackground(this.context, params);
				
			}
			catch (Exception e) {}
			
		}
		
	}

	/**
	 * Used by both retry timers in milliseconds; counted down in 500 ms ticks it gives about
	 * twenty onTick calls before onFinish.
	 */
	static final long AutoAuthRetryDelayAfterFailure = 10000; //10 seconds		

	private static final String TAG = "GateConnector";

	/**
	 * Terminator written after every message on the gate socket: a lone carriage return, with no
	 * line feed.
	 */
	private final String lineSeparator = "\r";
	/**
	 * Identity of the last authenticated player, copied from the server's player_data; set to -1
	 * by logout and account deletion.
	 */
	private int _auid;
	private String _nickname;
	/**
	 * Token sent back as "accessToken" by every later REST request; null after logout or account
	 * deletion until the next successful auth or login.
	 */
	private String _accessToken;
	/**
	 * Server's registered value; exactly 1 means a registered account, and anything else,
	 * including the -1 set on logout, means a temporary one.
	 */
	private int _registered;
	/**
	 * One connection at a time: connectToGate overwrites socket and both streams on every connect,
	 * and closeConnection closes whatever they currently hold.
	 */
	private Socket socket;
	private BufferedWriter out;
	private BufferedReader in;
	
	/**
	 * Receives every result; the perform... methods call it from whatever thread they run on.
	 */
	private BDArenaGateListener listener;
	/**
	 * Normally the object reloaded from storage after a save, not the one built from the response;
	 * it may be null after a failed offline attempt.
	 */
	private BDArenaPlayerData localPlayerData;
	/**
	 * True after an online or offline auth; deleteAccount, loginWithEmail, logout, registration,
	 * resetPassword and profile update all check it first.
	 */
	private boolean isLocalPlayerAuthenticated;	
	private boolean isLocalPlayerRegistered;
	/**
	 * Gates only the failure retry timer; the timer started after an offline login runs whatever
	 * this holds.
	 */
	private boolean forceAutoretryIfAuthFails;
	private boolean isAuthLoopAlreadyInProgress;
	/**
	 * Set by tryToAuthInOfflineMode and cleared only by a successful online auth.
	 */
	private boolean isLocalPlayerAuthenticatedInOffline;
	/**
	 * Tied to the main looper so that CountDownTimer, which needs a looper thread, can be started
	 * from the auth worker thread.
	 */
	private Handler handler;
	/**
	 * Exposed through isRetry and setRetry; each AuthWithUDID run sets it back to false.
	 */
	private boolean retrying = false;
	
	protected BDArenaGate(Context context, BDArenaGateListener listener) {
		this.listener = listener;
		this.isLocalPlayerAuthenticated = false;
		this.isLocalPlayerRegistered = false;
		this.isAuthLoopAlreadyInProgress = false;
		this.isLocalPlayerAuthenticatedInOffline = false;
		// The context is needed only for its main looper here; later methods take their own
		// Context for storage and app details.
		this.handler = new Handler(context.getMainLooper());
	}

	/**
	 * It closes the TCP connection
	 *
	 **/
	private void closeConnection() {
		
		// Each null check lets this run before any connection exists; the order closes the writer,
		// then the reader, then the socket.
		try {
			if (this.out != null) this.out.close();
			if (this.in != null) this.in.close();
			if (this.socket != null) this.socket.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * It closes the TCP connection
	 *
	 * @param exception reason for which the connection has been closed
	 **/
	private void closeConnection(Exception exception) {
		
		// Logs the cause and then does the same cleanup as the plain overload; the exception
		// passed in must not be null.
		Log.d(TAG, "Connection closed: cause-> " + exception.getMessage());
		closeConnection();	
	}

	/**
	 * It opens the TCP connection to the gate, sends the request and returns the decoded response
	 *
	 **/
	private String connectToGate(BDParams params) {
		
		//first level gate port 
		int gatePort = BDArenaSettings.getArenaGatePort();
		
		//first level gate host
		String gateHost = BDArenaSettings.getArenaGateHost();
		
		//environment prefix
		String environment = BDArenaSettings.isRunInSandbox() ? "sandbox" : "live";

		//final gate host name
		String connectHost = BDArenaSettings.getArenaGateHostFor(BDUtils.getUniqueDeviceIdentifier() + "." + BDArenaConnectorCore.getInstance().getAppKey() + "." + environment);
		
		// Resolves a per-device host built from udid, app key and environment. The loop repeats
		// only after an overload redirect, because continue jumps to the while test: a new port
		// unlike the configured one reconnects, while a redirect back to the configured port ends
		// the loop. Example: configured 4000, welcome says port 4001, so the second pass connects
		// on 4001; if that one answers with port 4000, the loop exits and null is returned.
		do {

			//try to connect on the designed port
			try {

				//create a socket for the connection
				this.socket = new Socket(connectHost, gatePort);
				
				//set the read timeout
				this.socket.setSoTimeout(30000);

				//create i/o streams
				this.out = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream()));
				// Both streams use the platform default charset; with the 30 second read timeout
				// above, any read below that waits longer throws SocketTimeoutException and ends
				// the call with null.
				this.in = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
			}
			catch (UnknownHostException e1) {
				// Each connect failure returns null at once, which performAuthInBackground treats
				// as an unreachable gate and answers with the offline fallback.
				this.closeConnection(e1);
				return null;
			}
			catch (IOException e2) {
				this.closeConnection(e2);
				return null;
			}

			//waiting for welcome
			try {
				
				// The welcome is taken from a single read of at most 1024 chars, so it must arrive
				// whole in that read and match exactly, trailing newline included.
				char buffer[] = new char[1024];

				//waiting welcome
				int len = this.in.read(buffer, 0, buffer.length);
				
				//if the stream ended before the welcome, close and return null
				if (len == -1) {
					// Stream ended before any greeting.
					this.closeConnection();
					return null;
				}

				//fetch message
				String welcome = new String(buffer, 0, len);

				//if it's the welcome message
				if (welcome.equals("welcome to arena gate\n")) {

					// Logged only when the gate console log setting is enabled, like every other
					// request and response log here.
					BDLogger.d(TAG, "response received -> " + welcome, BDArenaSettings.isEnabledArenaGateConsoleLog());

					//send data
					try {
						// The request is the plain JSON text of params followed by lineSeparator;
						// only this request is sent on the connection.
						this.sender(params.getJSONObject().toString());
					}
					catch (JSONException e) {
						this.closeConnection(e);
						return null;
					}
					
					// The response is gathered in 1024-char chunks and joined into one string.
					char buffer2[] = new char[1024];
					String responseString = "";
					int responseLength2;

					// Ends when read returns -1 after the peer closes the stream, or 0. A read
					// that blocks past the 30 second timeout throws instead and yields null, so
					// the gate has to close the connection after answering.
					do {

						responseLength2 = this.in.read(buffer2, 0, buffer2.length);
						if (responseLength2 <= 0) break;
						responseString += new String(buffer2, 0, responseLength2);

					} while(true);

					// Closed stream with nothing collected counts as no answer.
					if (responseLength2 == -1 && responseString.length() == 0) {
						this.closeConnection();
						return null;
					}

					// The body is Base64 text. trim drops whitespace such as a final newline
					// before decoding, and the decoded bytes become a String in the platform
					// charset.
					byte[] decodedBytes = BDBase64.decode(responseString.trim());
                    String resultString = new String(decodedBytes, 0, decodedBytes.length);
					// The logged length is the last read result, -1 or 0, not the total number of
					// chars received.
					BDLogger.d(TAG, "response received ->(len = " + responseLength2 + ") " + resultString, BDArenaSettings.isEnabledArenaGateConsoleLog());
					return resultString;
				}

				//server is overloaded
				if (welcome.startsWith("server overloaded, retry connecting on port:")) {
					// The port is the text after the fixed prefix with whitespace trimmed, so a
					// welcome ending "port:4001\n" yields 4001.
					try {
						//try to get the server overload port
						gatePort = Integer.valueOf(welcome.trim().substring("server overloaded, retry connecting on port:".length()));
					}
					catch (NumberFormatException e) {
						// Unparsable port: gatePort is unchanged, so the while test decides; on
						// the first pass it still equals the configured port and the method
						// returns null.
						continue;
					}

					//close the connection and try to reconnect
					try {
						// The old socket and streams are closed before the next pass replaces
						// them.
						this.closeConnection();
					}
					catch (NumberFormatException e) {

					}

					// Goes to the while test, which reconnects on the new port unless it is the
					// configured one.
					continue;
				}
				else {
					
					//if other error close the connection and return null
					this.closeConnection();
					// Any other greeting is treated as a refusal.
					return null;
				}
				
			}
			catch (SocketTimeoutException e) {
			
				// Timeout while waiting for the welcome or the response; like any other I/O
				// failure it returns null after cleanup.
				this.closeConnection(e);
				return null;
			}
			catch (IOException e) {
				
				this.closeConnection(e);
				return null;
			}
		}
		while (gatePort != BDArenaSettings.getArenaGatePort());
		
		// Reached when a redirect points back to the configured port, or when an unparsable port
		// is seen while still on it.
		return null;
	}
	
	/**
	 * The HTTP body is just the Base64 of the JSON text of params, with no wrapper; JSON and
	 * encoding exceptions go up to the perform... caller, which turns them into listener errors.
	 */
	private StringEntity createEntity(BDParams params) throws UnsupportedEncodingException, JSONException {
		
		JSONObject jsonObject = params.getJSONObject();
		return new StringEntity(BDBase64.encodeBytes(jsonObject.toString().getBytes()));
	}
	
	/**
	 * Whatever is last saved in storage; tryToAuthInOfflineMode treats a null result as no saved
	 * player.
	 */
	private BDArenaPlayerData loadLatestLoggedInLocalPlayerData(Context context) {

		return BDArenaPlayerData.loadData(context);		
	}

	/**
	 * Runs on the AuthWithUDID thread and ends in exactly one listener outcome. An online success,
	 * an offline login from saved data (which always schedules another auth), or a failure that
	 * schedules a retry only when forceAutoretryIfAuthFails is set.
	 */
	private void performAuthInBackground(Context context, BDParams params) {
		
		// Task code 1 marks an auth; the other perform... methods announce codes 2 to 8.
		this.listener.didStartTask(1);
		
		Log.d(TAG, "Connecting to Gate - SDK v. 6.0.0");
		
		// Blocks this thread for the whole socket exchange, up to 30 seconds per read.
		String responseString = this.connectToGate(params);

		//no response from the gate
		if (responseString == null) {

			Log.d(TAG, "no response from Gate");
			
			//try to login the local iOS/Android player into the Arena game engine
			if (this.tryToAuthInOfflineMode(context)) {

				Log.d(TAG, "authenticated in offline mode");

                // Offline login: the player counts as authenticated, and registration is taken
                // from the saved record rather than from the server.
                this.isLocalPlayerAuthenticated = true;
				this.isLocalPlayerRegistered = this.localPlayerData.isRegistered();

				//repeat the loop
				this.performStartTimerForRetryingAuthAfterOffline(context);
				// Offline success reports true for both flags, while the online path passes the
				// server's alreadyMet and false.
				this.listener.performDidAuthForLocalPlayer(true, true);
			}
			else {
				
				// Nothing saved and no gate: both flags drop to false, so every gated request will
				// fail with 504 until an auth succeeds.
				this.isLocalPlayerAuthenticated = false;
				this.isLocalPlayerRegistered = false;

				//return an error in the auth player
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 502);
				// Code 502 with this description is the result for an unreachable gate.
				error.addParam("description", "ArenaDemon is unreachable");
				
				// Retries only when forceAutoretryIfAuthFails is set; otherwise the caller must
				// start a new auth.
				this.performStartTimerForRetryingAuthAfterFailure(context);
				this.listener.authFailedForLocalPlayerWithError(error);
				return;
			}
		}
		else {
			
			//remove the end of line from response string, to receive a readable json string
			responseString = responseString.trim();
			if (responseString.substring(responseString.length() - 2).equals("\n")) {
				responseString = responseString.substring(0, responseString.length() - 2);
			}

			//from the response string, compose a JSON object
			JSONObject jsonLoggedUser = null;

			try {
				// Any text that is not a JSON object falls into the catch below.
				jsonLoggedUser = new JSONObject(responseString);
			}
			catch (JSONException e) {
				
				e.printStackTrace();
				
				// Unparsable reply: the saved player is tried first, and only when none exists is
				// the failure reported.
				if (this.tryToAuthInOfflineMode(context) == false) {
					
					this.isLocalPlayerAuthenticated = false;
					
					this.performStartTimerForRetryingAuthAfterFailure(context);
					// The raw JSONException is passed to the listener instead of a BDArenaError.
					this.listener.authFailedForLocalPlayerWithError(e);
				}
				else {
					
					this.isLocalPlayerAuthenticated = true;
					// After an offline login from this branch the failure timer is used, so a
					// retry here happens only when forceAutoretryIfAuthFails is set.
					this.performStartTimerForRetryingAuthAfterFailure(context);
					this.listener.performDidAuthForLocalPlayer(true, true);
				}
				return;
			}

			// error_code is required; if it is missing or not a number, control jumps to the outer
			// JSONException catch and the offline fallback.
			try {
				//parsing JSON data
				int errorCode = (int)jsonLoggedUser.getLong("error_code");
			
				// Defaults used if parsing stops early; registered and alreadyMet at -1 both end
				// up false, because only the value 1 counts as true.
				String playerNickName = "";
				String playerAccessToken = "";
				int playerAuid = 0;
				int registered = -1;
				int alreadyMet = -1;
				int dateOfBirth = 0;
				String gender = "";

				// A server error still allows an offline login when a saved player exists; the
				// error reaches the listener only when none does.
				if (errorCode != 0) {
					
					if (this.tryToAuthInOfflineMode(context)) {
	                    this.isLocalPlayerAuthenticated = true;
						this.performStartTimerForRetryingAuthAfterOffline(context);
						this.listener.performDidAuthForLocalPlayer(true, true);
					}
					else {
	                    this.isLocalPlayerAuthenticated = false;

						String errorDescription;
						
						try {
							// A missing error_description becomes "Undefined Error", so the error
							// always carries a description.
							errorDescription = jsonLoggedUser.getString("error_description");
						}
						catch (JSONException e) {
							errorDescription = "Undefined Error";
						}
						
						if (errorDescription == null) {
							errorDescription = "Undefined Error";
						}

						BDArenaError error = new BDArenaError("ArenaErrorDomain", errorCode);
						error.addParam("description", errorDescription);

						// Error 501 is logged as an invalid app key and is the only server error
						// that never schedules a retry.
						if (errorCode != 501) {
							this.performStartTimerForRetryingAuthAfterFailure(context);
						}
						else {
							BDLogger.d(TAG, "Invalid APP_KEY provided. Please check carefully your app settings!", BDArenaSettings.isEnabledArenaGateConsoleLog());
						}
						this.listener.authFailedForLocalPlayerWithError(error);
					}
					return;
				}
				else {
					
					//retrieving details data about auth player
					JSONObject jsonApp = jsonLoggedUser.getJSONObject("app_data");
					// app_data must hold frequency_cap_settings and frequency_cap_checksum; if
					// either is missing, control jumps to the outer catch.
					JSONObject jsonFrequencyCapSettings = jsonApp.getJSONObject("frequency_cap_settings");
					String frequencyCapChecksum = jsonApp.getString("frequency_cap_checksum");
					
					// The listener gets app_data before player_data is parsed, so it sees the app
					// data even when the player part then fails.
					this.listener.appDataReceived(jsonApp);
					
					JSONObject jsonPlayerData = jsonLoggedUser.getJSONObject("player_data");

					// auid, nickname, accessToken, registered, alreadyMet and gender are required;
					// dateOfBirth alone is optional and falls back to 0.
					try {
						
						//parse extra fields
						playerAuid = jsonPlayerData.getInt("auid");
						playerNickName = jsonPlayerData.getString("nickname");
						playerAccessToken = jsonPlayerData.getString("accessToken");
						registered = jsonPlayerData.getInt("registered");
						alreadyMet = jsonPlayerData.getInt("alreadyMet");
						try { dateOfBirth = jsonPlayerData.getInt("dateOfBirth"); } catch (JSONException e) { dateOfBirth = 0; }
						gender = jsonPlayerData.getString("gender");
					}
					catch (JSONException e) {

						// A missing required player field is handled like a server failure:
						// offline login if possible, otherwise error 500.
						if (this.tryToAuthInOfflineMode(context)) {
	                        this.isLocalPlayerAuthenticated = true;
							this.performStartTimerForRetryingAuthAfterOffline(context);
							this.listener.performDidAuthForLocalPlayer(true, true);
						}
						else {
							
	                        this.isLocalPlayerAuthenticated = false;

							BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
							error.addParam("description", "Internal Server Error");
							
							this.performStartTimerForRetryingAuthAfterFailure(context);
							this.listener.authFailedForLocalPlayerWithError(error);
						}
						
						return;
					}
					
					String playerAvatarImageOriginal = "";
					String playerAvatarImageThumb = "";
					String playerEmail = "";

					try {
						// Avatar URLs and email are optional and stay "" when absent; email
						// arrives Base64-encoded and is decoded.
						playerAvatarImageOriginal = jsonPlayerData.getString("avatarImageOriginal");
					}
					catch (JSONException e) {}

					try {
						playerAvatarImageThumb = jsonPlayerData.getString("avatarImageThumb");
					}
					catch (JSONException e) {}

					try {
						playerEmail = new String(BDBase64.decode(jsonPlayerData.getString("email")));
					}
					catch (JSONException e) {}

					//set property values for the last authenticated device
					this._nickname = new String(BDBase64.decode(playerNickName));
					// The nickname was Base64 and was decoded into _nickname just above; the
					// access token is stored as received.
					this._accessToken = playerAccessToken;
					this._auid = playerAuid;
					this._registered = registered;
					
					//create the current local player data
					BDArenaPlayerData playerData = new BDArenaPlayerData();
					
					// The device name is always "-", while system name, version and model come
					// from this device, not from the server.
					playerData.setAuid(this._auid);
					playerData.setNickname(this._nickname);
					playerData.setDeviceName("-");
					playerData.setDeviceSystemName("Android");
					playerData.setDeviceSystemVersion(Integer.valueOf(BDUtils.getAndroidVersion()).toString());
					playerData.setDeviceModel(BDUtils.getDeviceModel());
					// Only registered == 1 marks the account as registered.
					playerData.setRegistered(registered == 1);
					playerData.setEmail(playerEmail);
					playerData.setAvatarImageOriginal(playerAvatarImageOriginal);
					playerData.setAvatarImageThumb(playerAvatarImageThumb);
					playerData.setDateOfBirth(dateOfBirth);

					// Gender is reduced to its first letter; any value not starting with M or F,
					// including "", leaves setGender uncalled.
					if (gender.startsWith("M")) {
						playerData.setGender("M");
					}
					else if (gender.startsWith("F")) {
						playerData.setGender("F");
					}
					
					//update frequency cap settings
					BDArenaFrequencyCapManager.updateFrequencyCapSettings(context, jsonFrequencyCapSettings, frequencyCapChecksum);
					
					//persists the value of the last authenticated player
					BDArenaPlayerData.saveData(context, playerData);
					
					//load local player data
					this.localPlayerData = BDArenaPlayerData.loadData(context);

					//because we successfully auth local player, reset the status
					this.isAuthLoopAlreadyInProgress = false;
					
					// Flags are updated only after the record is saved and reloaded, so a later
					// offline login sees the same player as this online one.
					this.isLocalPlayerAuthenticated = true;
					// Registration comes from the server value here, unlike the offline path,
					// which uses the saved record.
					this.isLocalPlayerRegistered = (this._registered == 1) ? true : false;
					// Online success clears the offline flag set by any earlier fallback.
					this.isLocalPlayerAuthenticatedInOffline = false;
					
					//set the player device session token seed
					try {
						// The seed is Base64 text whose bytes are XOR-ed with a repeating fixed
						// key and then Base64-decoded again. Any exception in this block is
						// swallowed, leaving the seed unset while the auth still succeeds.
						String dstSeedEncoded = jsonLoggedUser.optString("device_session_token_seed");
						if (dstSeedEncoded != null) {
							
							byte[] dstSeedBytes = BDBase64.decode(dstSeedEncoded);
							byte[] passwordBytes = "nduniucciocfapariaanui".getBytes();

							byte[]dstSeedDecryptedBytes = new byte[dstSeedBytes.length];
							for (int i = 0; i < dstSeedBytes.length; i++) {

								// i % key length wraps the key, so with a 22-byte key the byte at
								// index 25 is XOR-ed with key byte 3.
								dstSeedDecryptedBytes[i] = (byte)((int)dstSeedBytes[i] ^ (int)passwordBytes[i % passwordBytes.length]);
							}
							
							dstSeedDecryptedBytes = BDBase64.decode(dstSeedDecryptedBytes);
							// Set only on the reloaded in-memory object; no saveData call follows,
							// so the stored record does not get the seed here.
							this.localPlayerData.setDeviceSessionTokenSeed(new String(dstSeedDecryptedBytes));
						}
					}
					catch (Exception e) {}

					//return success to the caller.
					this.listener.performDidAuthForLocalPlayer(alreadyMet == 1 ? true : false, false);
				}
			}
			catch (JSONException e) {
				
				// A JSON failure anywhere in the parse falls back offline too, but this branch
				// reports (true, false) instead of the (true, true) used by the other offline
				// paths.
				if (this.tryToAuthInOfflineMode(context)) {
                    this.isLocalPlayerAuthenticated = true;
					this.performStartTimerForRetryingAuthAfterOffline(context);
					this.listener.performDidAuthForLocalPlayer(true, false);
				}
				else {
                    this.isLocalPlayerAuthenticated = false;

					BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
					error.addParam("description", "Internal Server Error");

					this.performStartTimerForRetryingAuthAfterFailure(context);
					this.listener.authFailedForLocalPlayerWithError(error);
				}
			}
			catch (IOException e) {
				
				// This catch never tries an offline login; it reports error 500 and retries only
				// when forced.
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Server Error");

				if (this.forceAutoretryIfAuthFails) {
					this.performStartTimerForRetryingAuthAfterFailure(context);
				}
				this.listener.authFailedForLocalPlayerWithError(error);
			}
		}
	}

	/**
	 * It deletes the account of the local player
	 *
	 * @param params method name and request parameters
	 **/	
	@SuppressWarnings("unchecked")
    private void performDeleteAccountInBackground(Context context, BDParams params) {
		
		// Runs synchronously on the calling thread and reports only through the deleteAccount
		// listener callbacks; it shares task code 4 with logout.
		this.listener.didStartTask(4);
		
		try {
			//Create the post, header, and entity for the HttpConnection
			StringEntity entity = createEntity((BDParams)params.get("params")); 

			// A new client is created for each request, and execute blocks until the reply
			// arrives.
			HttpClient client = new DefaultHttpClient();

			HttpPost post = new HttpPost(BDArenaSettings.getArenaRestApiURL() + (String)params.get("method") + ".php");

			post.setEntity(entity);
			HttpResponse response = client.execute(post);				
			HttpEntity resEntity = response.getEntity();
			// A reply with no body is reported as error 500 "Internal Error".
			if (resEntity == null) {
				
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				this.listener.deleteAccountFailedForLocalPlayerWithError(error);
				return;
			}
			
			// stream2String adds "\n" after every line before the Base64 decode.
			String result = stream2String(resEntity.getContent());
			
			result = new String(BDBase64.decode(result));

			String errorDescription;
			JSONObject jsonLoggedUser = null;

			try {
				jsonLoggedUser = new JSONObject(result);
				int errorCode = jsonLoggedUser.getInt("error_code");
				
				if (errorCode != 0) {  
				
					try {
						errorDescription = jsonLoggedUser.getString("error_description");
					}
					catch (JSONException e) {
						errorDescription = "Undefined Error";
					}
					
					if (errorDescription == null) {
						errorDescription = "Undefined Error";
					}
					
					BDArenaError error = new BDArenaError("ArenaErrorDomain", errorCode);
					error.addParam("description", errorDescription);
					this.listener.deleteAccountFailedForLocalPlayerWithError(error);
				}
				else {
					
					// Deletion wipes the in-memory identity, using -1 for the numeric fields.
					this._nickname = null;
					this._accessToken = null;
					this._auid = -1;
					this._registered = -1;
					
					this.isLocalPlayerRegistered = false;
					this.isLocalPlayerAuthenticated = false;
					
					//create the current local player data
					BDArenaPlayerData playerData = new BDArenaPlayerData();
					
					// The record saved here carries only device fields and registered false, with
					// no auid, nickname or email, so a later offline login loads this stripped
					// player.
					playerData.setDeviceName("-");
					playerData.setDeviceSystemName("Android");
					playerData.setDeviceSystemVersion(Integer.valueOf(BDUtils.getAndroidVersion()).toString());
					playerData.setDeviceModel(BDUtils.getDeviceModel());
					playerData.setRegistered(this.isLocalPlayerRegistered);

					//persists the value of the last authenticated player
					BDArenaPlayerData.saveData(context, playerData);

					//load local player data
					this.localPlayerData = BDArenaPlayerData.loadData(context);
					
					// Success is reported before the new auth starts, and authWithUDID then begins
					// a fresh device session on its own thread.
					this.listener.arenaGateDeleteAccountSuccess();
					
					//authenticate again with the device identifier
					this.authWithUDID(context);
				}
			}
			catch (JSONException e) {
				
				// Failure to read the reply is reported as 500 "Internal Error"; only a
				// createEntity JSON failure below gets the "JSONException" domain.
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				this.listener.deleteAccountFailedForLocalPlayerWithError(error);
			}
				
		}
		catch(UnsupportedEncodingException e) {
			
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
			error.addParam("description", "Internal Error");
			this.listener.deleteAccountFailedForLocalPlayerWithError(error);
		}
		catch(ClientProtocolException e) {
			
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
			error.addParam("description", "Internal Error");
			this.listener.deleteAccountFailedForLocalPlayerWithError(error);
		}
		catch(IOException e) {
			
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
			error.addParam("description", "Internal Error");
			this.listener.deleteAccountFailedForLocalPlayerWithError(error);
		}
		catch(JSONException e) {
			
			// Domain "JSONException" with code -1 marks a request body that could not be built.
			BDArenaError error = new BDArenaError("JSONException", -1);
			error.addParam("description", e.getMessage());
			this.listener.deleteAccountFailedForLocalPlayerWithError(error);
		}
	}
	
	/**
	 * It requests the data of a single player
	 *
	 * @param params method name and request parameters
	 **/
	@SuppressWarnings("unchecked")
    private void performGetPlayerInfoInBackground(Context context, BDParams params) {
		
		// Task code 7; looks up one player by auid without touching local state.
		this.listener.didStartTask(7);
		
		try {
			//Create the post, header, and entity for the HttpConnection
			StringEntity entity = createEntity((BDParams)params.get("params")); 

			HttpClient client = new DefaultHttpClient();

			HttpPost post = new HttpPost(BDArenaSettings.getArenaRestApiURL() + (String)params.get("method") + ".php");

			post.setEntity(entity);
			HttpResponse response = client.execute(post);				
			HttpEntity resEntity = response.getEntity();
			if (resEntity == null) {

				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				this.listener.getPlayerInfoFailedWithError(error);
				return;
			}

			String result = stream2String(resEntity.getContent());

			result = new String(BDBase64.decode(result));	

			String errorDescription;
			JSONObject jsonLoggedUser = null;

			try {
				// An unparsable reply is reported as error 500 with the description
				// "JSONException".
				jsonLoggedUser = new JSONObject(result);
			}
			catch (JSONException e) {

				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "JSONException");
				this.listener.getPlayerInfoFailedWithError(error);
				return;
			}

			try {
				// Unlike the auth path, error_code is read with getInt here.
				int errorCode = jsonLoggedUser.getInt("error_code");

				if (errorCode != 0) {  

					try {
						errorDescription = jsonLoggedUser.getString("error_description");
					}
					catch (JSONException e) {
						errorDescription = "Undefined Error";
					}

					if (errorDescription == null) {
						errorDescription = "Undefined Error";
					}

					BDArenaError error = new BDArenaError("ArenaErrorDomain", errorCode);
					error.addParam("description", errorDescription);
					this.listener.getPlayerInfoFailedWithError(error);
				}
				else {
					
					JSONObject jsonPlayerData = jsonLoggedUser.getJSONObject("player_data");
					// The record is built from the player_data object by
					// BDArenaPlayerData.initWith64 and handed straight to the listener without
					// saving it.
					BDArenaPlayerData playerData = BDArenaPlayerData.initWith64(jsonPlayerData);
					this.listener.getPlayerInfoSuccessfullyCompletedWithData(playerData);
				}
			}				
			catch (JSONException e) {

				// A missing player_data lands here as 500 "Internal Error".
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				this.listener.getPlayerInfoFailedWithError(error);
			}
		}
		catch(UnsupportedEncodingException e) {

			// Transport and encoding failures use the exception class name as domain and -1 as
			// code, with the exception message as description.
			BDArenaError error = new BDArenaError("UnsupportedEncodingException", -1);
			error.addParam("description", e.getMessage());
			this.listener.getPlayerInfoFailedWithError(error);
		}
		catch(ClientProtocolException e) {

			BDArenaError error = new BDArenaError("ClientProtocolException", -1);
			error.addParam("description", e.getMessage());
			this.listener.getPlayerInfoFailedWithError(error);
		}
		catch(IOException e) {

			BDArenaError error = new BDArenaError("IOException", -1);
			error.addParam("description", e.getMessage());
			this.listener.getPlayerInfoFailedWithError(error);
		}
		catch(JSONException e) {

			BDArenaError error = new BDArenaError("JSONException", -1);
			error.addParam("description", e.getMessage());
			this.listener.getPlayerInfoFailedWithError(error);
		}
	}

	/**
	 * It requests the data of several players
	 *
	 * @param params method name and request parameters
	 **/
	@SuppressWarnings("unchecked")
    private void performGetPlayersInfoInBackground(Context context, BDParams params) {

		// Task code 8; same flow as the single lookup, but for a list of auids.
		this.listener.didStartTask(8);

		try {
			//Create the post, header, and entity for the HttpConnection
			StringEntity entity = createEntity((BDParams)params.get("params")); 

			HttpClient client = new DefaultHttpClient();

			HttpPost post = new HttpPost(BDArenaSettings.getArenaRestApiURL() + (String)params.get("method") + ".php");

			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			HttpEntity resEntity = response.getEntity();
			if (resEntity == null) {

				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				this.listener.getPlayersInfoFailedWithError(error);
				return;
			}

			String result = stream2String(resEntity.getContent());

			result = new String(BDBase64.decode(result));	

			String errorDescription;
			JSONObject jsonLoggedUser = null;

			try {
				jsonLoggedUser = new JSONObject(result);
			}
			catch (JSONException e) {

				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "JSONException");
				this.listener.getPlayersInfoFailedWithError(error);
				return;
			}

			try {
				int errorCode = jsonLoggedUser.getInt("error_code");

				if (errorCode != 0) {

					try {
						errorDescription = jsonLoggedUser.getString("error_description");
					}
					catch (JSONException e) {
						errorDescription = "Undefined Error";
					}

					if (errorDescription == null) {
						errorDescription = "Undefined Error";
					}

					BDArenaError error = new BDArenaError("ArenaErrorDomain", errorCode);
					error.addParam("description", errorDescription);
					this.listener.getPlayersInfoFailedWithError(error);
				}
				else {

					// The players keep the server's order, and an empty array yields a successful
					// empty list.
					JSONArray jsonPlayers = jsonLoggedUser.getJSONArray("players");
					List<BDArenaPlayerData> list = new ArrayList<BDArenaPlayerData>();

					for (int i = 0; i < jsonPlayers.length(); i++) {

						// One malformed element aborts the whole lookup with error 500; no partial
						// list is returned.
						JSONObject jsonPlayerData = jsonPlayers.getJSONObject(i);
						BDArenaPlayerData playerData = BDArenaPlayerData.initWith64(jsonPlayerData);
						list.add(playerData);
					}
					this.listener.getPlayersInfoSuccessfullyCompletedWithArray(list);
				}
			}				
			catch (JSONException e) {

				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				this.listener.getPlayersInfoFailedWithError(error);
			}
		}
		catch(UnsupportedEncodingException e) {

			BDArenaError error = new BDArenaError("UnsupportedEncodingException", -1);
			error.addParam("description", e.getMessage());
			this.listener.getPlayersInfoFailedWithError(error);
		}
		catch(ClientProtocolException e) {

			BDArenaError error = new BDArenaError("ClientProtocolException", -1);
			error.addParam("description", e.getMessage());
			this.listener.getPlayersInfoFailedWithError(error);
		}
		catch(IOException e) {

			BDArenaError error = new BDArenaError("IOException", -1);
			error.addParam("description", e.getMessage());
			this.listener.getPlayersInfoFailedWithError(error);
		}
		catch(JSONException e) {

			BDArenaError error = new BDArenaError("JSONException", -1);
			error.addParam("description", e.getMessage());
			this.listener.getPlayersInfoFailedWithError(error);
		}

	}	
	
	/**
	 * It logs in the local player with email and password
	 *
	 * @param params method name and request parameters
	 **/
	@SuppressWarnings("unchecked")
    private void performLoginInBackground(Context context, BDParams params) {
		
		// Task code 5. It replaces the local identity with the account returned by the server.
		this.listener.didStartTask(5);
		
		try {
			//Create the post, header, and entity for the HttpConnection
			StringEntity entity = createEntity((BDParams)params.get("params")); 

			HttpClient client = new DefaultHttpClient();

			HttpPost post = new HttpPost(BDArenaSettings.getArenaRestApiURL() + (String)params.get("method") + ".php");

			post.setEntity(entity);
			HttpResponse response = client.execute(post);				
			HttpEntity resEntity = response.getEntity();
			if (resEntity == null) {
				
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				this.listener.loginFailedForLocalPlayerWithError(error);
				return;
			}
			
			String result = stream2String(resEntity.getContent());
			
			result = new String(BDBase64.decode(result));	
			
			String errorDescription;
			JSONObject jsonLoggedUser = null;

			try {
				jsonLoggedUser = new JSONObject(result);
			}
			catch (JSONException e) {
				
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "JSONException");
				this.listener.loginFailedForLocalPlayerWithError(error);
				return;
			}

			try {
				// A server error is passed on with the server's own code; no offline fallback
				// applies to login.
				int errorCode = jsonLoggedUser.getInt("error_code");
				
				if (errorCode != 0) {  
				
					try {
						errorDescription = jsonLoggedUser.getString("error_description");
					}
					catch (JSONException e) {
						errorDescription = "Undefined Error";
					}
					
					if (errorDescription == null) {
						errorDescription = "Undefined Error";
					}
					
					BDArenaError error = new BDArenaError("ArenaErrorDomain", errorCode);
					error.addParam("description", errorDescription);
					this.listener.loginFailedForLocalPlayerWithError(error);
				}
				else {
					
					// A missing player_data throws into the outer catch and is reported as 500
					// "Internal Error".
					JSONObject jsonPlayerData = jsonLoggedUser.getJSONObject("player_data");
					
					int auid;
					String nickName;
					String accessToken;
					String avatarImageOriginal = "";
					String avatarImageThumb = "";
					String email = "";
					int registered;
					int dateOfBirth;
					String gender;
					
					// auid, accessToken, nickname and registered are required; nickname is
					// Base64-decoded at once.
					try {

						//parse extra fields
						auid = jsonPlayerData.getInt("auid");
						accessToken = jsonPlayerData.getString("accessToken");
						nickName = new String(BDBase64.decode(jsonPlayerData.getString("nickname")));
						registered = jsonPlayerData.getInt("registered");
					}
					catch (JSONException e) {
						
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
						error.addParam("description", "Internal Server Error");
						this.listener.loginFailedForLocalPlayerWithError(error);
						return;
					}

					// Avatars and email are optional and default to ""; email is Base64-decoded.
					try {
						avatarImageOriginal = jsonPlayerData.getString("avatarImageOriginal");
					}
					catch (JSONException e) {
						avatarImageOriginal = "";
					}
					
					try {
						avatarImageThumb = jsonPlayerData.getString("avatarImageThumb");
					}
					catch (JSONException e) {
						avatarImageThumb = "";
					}

					try {
						email = new String(BDBase64.decode(jsonPlayerData.getString("email")));
					}
					catch (JSONException e) {
						email = "";
					}

					// Catches any exception, so a dateOfBirth that is absent or not a number
					// becomes 0.
					try {
						dateOfBirth = jsonPlayerData.getInt("dateOfBirth");
					}
					catch (Exception e) {
						dateOfBirth = 0;
					}

					try {
						gender = jsonPlayerData.getString("gender");
					}
					catch (Exception e) {
						gender = "";
					}

					//set property values for the last authenticated device
					this._nickname = new String(nickName);
					// The new identity is now in the fields; isLocalPlayerAuthenticated is left as
					// it was, true by the check in loginWithEmail.
					this._accessToken = accessToken;
					this._auid = auid;
					this._registered = registered;
					
					// Registration now follows the logged-in account, which unlocks logout,
					// deleteAccount and profile update.
					this.isLocalPlayerRegistered = (this._registered == 1) ? true : false;
					
					//create the current local player data
					BDArenaPlayerData playerData = new BDArenaPlayerData();
					
					playerData.setAuid(this._auid);
					playerData.setNickname(this._nickname);
					playerData.setDeviceName("-");
					playerData.setDeviceSystemName("Android");
					playerData.setDeviceSystemVersion(Integer.valueOf(BDUtils.getAndroidVersion()).toString());
					playerData.setDeviceModel(BDUtils.getDeviceModel());
					playerData.setRegistered(this.isLocalPlayerRegistered);
					playerData.setEmail(email);
					playerData.setAvatarImageOriginal(avatarImageOriginal);
					playerData.setAvatarImageThumb(avatarImageThumb);
					playerData.setDateOfBirth(dateOfBirth);

					// Gender is reduced to M or F as in the auth path; other values leave it
					// unset.
					if (gender.startsWith("M")) {
						playerData.setGender("M");
					}
					else if (gender.startsWith("F")) {
						playerData.setGender("F");
					}

					//persists the value of the last authenticated player
					BDArenaPlayerData.saveData(context, playerData);
					
					//load local player data
					this.localPlayerData = BDArenaPlayerData.loadData(context);
					
					// The listener gets the reloaded stored record, not the object built above.
					this.listener.loginSuccessForLocalPlayerWithData(this.localPlayerData);
				}
			}				
			catch (JSONException e) {
				
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				this.listener.loginFailedForLocalPlayerWithError(error);
			}
		}
		catch(UnsupportedEncodingException e) {
			
			BDArenaError error = new BDArenaError("UnsupportedEncodingException", -1);
			error.addParam("description", e.getMessage());
			this.listener.loginFailedForLocalPlayerWithError(error);
		}
		catch(ClientProtocolException e) {
			
			BDArenaError error = new BDArenaError("ClientProtocolException", -1);
			error.addParam("description", e.getMessage());
			this.listener.loginFailedForLocalPlayerWithError(error);
		}
		catch(IOException e) {
			
			BDArenaError error = new BDArenaError("IOException", -1);
			error.addParam("description", e.getMessage());
			this.listener.loginFailedForLocalPlayerWithError(error);
		}
		catch(JSONException e) {
			
			BDArenaError error = new BDArenaError("JSONException", -1);
			error.addParam("description", e.getMessage());
			this.listener.loginFailedForLocalPlayerWithError(error);
		}
	}
	
	/**
	 * It logs out the current local player 
	 *
	 * @param params method name and request parameters
	 **/
	@SuppressWarnings("unchecked")
    private void performLogoutInBackground(Context context, BDParams params) {
		
		// Task code 4, the same code deleteAccount uses.
		this.listener.didStartTask(4);
		
		try {
			//Create the post, header, and entity for the HttpConnection
			StringEntity entity = createEntity((BDParams)params.get("params")); 

			HttpClient client = new DefaultHttpClient();

			HttpPost post = new HttpPost(BDArenaSettings.getArenaRestApiURL() + (String)params.get("method") + ".php");

			post.setEntity(entity);
			HttpResponse response = client.execute(post);				
			HttpEntity resEntity = response.getEntity();
			if (resEntity == null) {
				
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				this.listener.logoutFailedForLocalPlayerWithError(error);
				return;
			}
			
			String result = stream2String(resEntity.getContent());
			
			result = new String(BDBase64.decode(result));

			String errorDescription;
			JSONObject jsonLoggedUser = null;

			try {
				// The parse and the error_code read share one try, so an unparsable reply and a
				// missing code both become 500 "Internal Error".
				jsonLoggedUser = new JSONObject(result);
				int errorCode = jsonLoggedUser.getInt("error_code");
				
				if (errorCode != 0) {  
				
					try {
						errorDescription = jsonLoggedUser.getString("error_description");
					}
					catch (JSONException e) {
						errorDescription = "Undefined Error";
					}
					
					if (errorDescription == null) {
						errorDescription = "Undefined Error";
					}
					
					BDArenaError error = new BDArenaError("ArenaErrorDomain", errorCode);
					error.addParam("description", errorDescription);
					this.listener.logoutFailedForLocalPlayerWithError(error);
				}
				else {
					
					// Clears the in-memory identity, but unlike deleteAccount it saves no new
					// player record, so the stored record is unchanged.
					this._nickname = null;
					this._accessToken = null;
					this._auid = -1;
					this._registered = -1;
					
					this.isLocalPlayerRegistered = false;
					this.isLocalPlayerAuthenticated = false;
					
					// Success is reported before a new device auth starts on its own thread.
					this.listener.arenaGateLogoutSuccess();
					
					//authenticate again with the device identifier
					this.authWithUDID(context);
				}
			}				
			catch (JSONException e) {
				
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				this.listener.logoutFailedForLocalPlayerWithError(error);
			}
		}
		catch(UnsupportedEncodingException e) {
			
			// Logout maps every transport failure to 500 "Internal Error"; only a body-building
			// JSON failure uses the "JSONException" domain.
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
			error.addParam("description", "Internal Error");
			this.listener.logoutFailedForLocalPlayerWithError(error);
		}
		catch(ClientProtocolException e) {
			
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
			error.addParam("description", "Internal Error");
			this.listener.logoutFailedForLocalPlayerWithError(error);
		}
		catch(IOException e) {
			
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
			error.addParam("description", "Internal Error");
			this.listener.logoutFailedForLocalPlayerWithError(error);
		}
		catch(JSONException e) {
			
			BDArenaError error = new BDArenaError("JSONException", -1);
			error.addParam("description", e.getMessage());
			this.listener.logoutFailedForLocalPlayerWithError(error);
		}
		
	}
	
	@SuppressWarnings("unchecked")
    private void performRegisterProfileInBackground(Context context, BDParams params) {
		
		// Task code 3; on success it turns the temporary account into the registered one the
		// server returns.
		this.listener.didStartTask(3);
		
		try {
			//Create the post, header, and entity for the HttpConnection
			StringEntity entity = createEntity((BDParams)params.get("params")); 

			HttpClient client = new DefaultHttpClient();

			HttpPost post = new HttpPost(BDArenaSettings.getArenaRestApiURL() + (String)params.get("method") + ".php");

			post.setEntity(entity);
			HttpResponse response = client.execute(post);				
			HttpEntity resEntity = response.getEntity();
			if (resEntity == null) {
				
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				this.listener.registerProfileFailedForLocalPlayerWithError(error);
				return;
			}
			
			String result = stream2String(resEntity.getContent());
			
			result = new String(BDBase64.decode(result));	
			
			String errorDescription;
			JSONObject jsonLoggedUser = null;

			try {
				jsonLoggedUser = new JSONObject(result);
			}
			catch (JSONException e) {
				
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "JSONException");
				this.listener.registerProfileFailedForLocalPlayerWithError(error);
				return;
			}

			try {
				// A server error keeps the current temporary identity unchanged.
				int errorCode = jsonLoggedUser.getInt("error_code");
				
				if (errorCode != 0) {  
				
					try {
						errorDescription = jsonLoggedUser.getString("error_description");
					}
					catch (JSONException e) {
						errorDescription = "Undefined Error";
					}
					
					if (errorDescription == null) {
						errorDescription = "Undefined Error";
					}
					
					BDArenaError error = new BDArenaError("ArenaErrorDomain", errorCode);
					error.addParam("description", errorDescription);
					this.listener.registerProfileFailedForLocalPlayerWithError(error);
				}
				else {
					
					JSONObject jsonPlayerData = jsonLoggedUser.getJSONObject("player_data");
					
					int auid;
					String nickName;
					String accessToken;
					String avatarImageOriginal = "";
					String avatarImageThumb = "";
					String email = "";
					int registered;
					int dateOfBirth;
					String gender;
					
					// Same required fields as login: auid, accessToken, Base64 nickname and
					// registered.
					try {
						
						//parse extra fields
						auid = jsonPlayerData.getInt("auid");
						accessToken = jsonPlayerData.getString("accessToken");
						nickName = new String(BDBase64.decode(jsonPlayerData.getString("nickname")));
						registered = jsonPlayerData.getInt("registered");
					}
					catch (JSONException e) {
						
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
						error.addParam("description", "Internal Server Error");
						this.listener.registerProfileFailedForLocalPlayerWithError(error);
						return;
					}
					
					// Optional fields default to "", or to 0 for dateOfBirth, as in login.
					try {
						avatarImageOriginal = jsonPlayerData.getString("avatarImageOriginal");
					}
					catch (JSONException e) {
						avatarImageOriginal = "";
					}
					
					try {
						avatarImageThumb = jsonPlayerData.getString("avatarImageThumb");
					}
					catch (JSONException e) {
						avatarImageThumb = "";
					}

					try {
						email = new String(BDBase64.decode(jsonPlayerData.getString("email")));
					}
					catch (JSONException e) {
						email = "";
					}


					try {
						dateOfBirth = jsonPlayerData.getInt("dateOfBirth");
					}
					catch (Exception e) {
						dateOfBirth = 0;
					}

					try {
						gender = jsonPlayerData.getString("gender");
					}
					catch (Exception e) {
						gender = "";
					}

					//set property values for the last authenticated device
					this._nickname = nickName;
					// The nickname was already decoded, so it is stored without copying.
					this._accessToken = accessToken;
					this._auid = auid;
					this._registered = registered;
					
					// Set from the server's value, normally 1 after a successful registration.
					this.isLocalPlayerRegistered = (this._registered == 1) ? true : false;
					
					//create the current local player data
					BDArenaPlayerData playerData = new BDArenaPlayerData();

					playerData.setAuid(this._auid);
					playerData.setNickname(this._nickname);
					playerData.setDeviceName("-");
					playerData.setDeviceSystemName("Android");
					playerData.setDeviceSystemVersion(Integer.valueOf(BDUtils.getAndroidVersion()).toString());
					playerData.setDeviceModel(BDUtils.getDeviceModel());
					playerData.setRegistered(this.isLocalPlayerRegistered);
					playerData.setEmail(email);
					playerData.setAvatarImageOriginal(avatarImageOriginal);
					playerData.setAvatarImageThumb(avatarImageThumb);
					playerData.setDateOfBirth(dateOfBirth);

					if (gender.startsWith("M")) {
						playerData.setGender("M");
					}
					else if (gender.startsWith("F")) {
						playerData.setGender("F");
					}
					
					//persists the value of the last authenticated player
					BDArenaPlayerData.saveData(context, playerData);
					
					//load local player data
					this.localPlayerData = BDArenaPlayerData.loadData(context);

					// Reports the reloaded stored record.
					this.listener.registerProfileSuccessForLocalPlayerWithData(this.localPlayerData);
				}
			}				
			catch (JSONException e) {
				
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				this.listener.registerProfileFailedForLocalPlayerWithError(error);
			}
		}
		catch(UnsupportedEncodingException e) {
			
			BDArenaError error = new BDArenaError("UnsupportedEncodingException", -1);
			error.addParam("description", e.getMessage());
			this.listener.registerProfileFailedForLocalPlayerWithError(error);
		}
		catch(ClientProtocolException e) {
			
			BDArenaError error = new BDArenaError("ClientProtocolException", -1);
			error.addParam("description", e.getMessage());
			this.listener.registerProfileFailedForLocalPlayerWithError(error);
		}
		catch(IOException e) {
			
			BDArenaError error = new BDArenaError("IOException", -1);
			error.addParam("description", e.getMessage());
			this.listener.registerProfileFailedForLocalPlayerWithError(error);
		}
		catch(JSONException e) {
			
			BDArenaError error = new BDArenaError("JSONException", -1);
			error.addParam("description", e.getMessage());
			this.listener.registerProfileFailedForLocalPlayerWithError(error);
		}
		
	}
	
	@SuppressWarnings("unchecked")
    private void performResetPasswordInBackground(Context context, BDParams params) {
		
		// Task code 6; no local state changes on either outcome.
		this.listener.didStartTask(6);
		
		try {
			//Create the post, header, and entity for the HttpConnection
			StringEntity entity = createEntity((BDParams)params.get("params")); 

			HttpClient client = new DefaultHttpClient();

			HttpPost post = new HttpPost(BDArenaSettings.getArenaRestApiURL() + (String)params.get("method") + ".php");

			post.setEntity(entity);
			HttpResponse response = client.execute(post);				
			HttpEntity resEntity = response.getEntity();
			if (resEntity == null) {
				
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				this.listener.resetPasswordFailedForPlayerWithError(error);
				return;
			}
			
			String result = stream2String(resEntity.getContent());
			
			result = new String(BDBase64.decode(result));	
			
			String errorDescription;
			JSONObject jsonDataObject = null;

			try {
				jsonDataObject = new JSONObject(result);
				// Parse and error_code read share one try, so both failures end in the catch
				// below.
				int errorCode = jsonDataObject.getInt("error_code");
				
				if (errorCode != 0) {  
				
					try {
						errorDescription = jsonDataObject.getString("error_description");
					}
					catch (JSONException e) {
						errorDescription = "Undefined Error";
					}
					
					if (errorDescription == null) {
						errorDescription = "Undefined Error";
					}
					
					BDArenaError error = new BDArenaError("ArenaErrorDomain", errorCode);
					error.addParam("description", errorDescription);
					this.listener.resetPasswordFailedForPlayerWithError(error);
				}
				else {
					
					// The reply echoes the email in Base64; it is decoded before being passed to
					// the listener.
					String email = jsonDataObject.getString("email");
					email = new String(BDBase64.decode(email));	
					this.listener.resetPasswordSuccessForPlayerWithEmail(email);
				}
			}				
			catch (JSONException e) {
				
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				// Any JSON failure here, including a missing email, is reported as 500 with the
				// description "JSONException".
				error.addParam("description", "JSONException");
				this.listener.resetPasswordFailedForPlayerWithError(error);
			}
		}
		catch(UnsupportedEncodingException e) {
			
			BDArenaError error = new BDArenaError("UnsupportedEncodingException", -1);
			error.addParam("description", e.getMessage());
			this.listener.resetPasswordFailedForPlayerWithError(error);
		}
		catch(ClientProtocolException e) {
			
			BDArenaError error = new BDArenaError("ClientProtocolException", -1);
			error.addParam("description", e.getMessage());
			this.listener.resetPasswordFailedForPlayerWithError(error);
		}
		catch(IOException e) {
			
			BDArenaError error = new BDArenaError("IOException", -1);
			error.addParam("description", e.getMessage());
			this.listener.resetPasswordFailedForPlayerWithError(error);
		}
		catch(JSONException e) {
			
			BDArenaError error = new BDArenaError("JSONException", -1);
			error.addParam("description", e.getMessage());
			this.listener.resetPasswordFailedForPlayerWithError(error);
		}
	}
	
	/**
	 * Schedules a single delayed authWithUDID after a failure, and only when
	 * forceAutoretryIfAuthFails is true; each new failure schedules the next one, which is how the
	 * retry loop repeats.
	 */
	private void performStartTimerForRetryingAuthAfterFailure(final Context context) {
		if (this.forceAutoretryIfAuthFails == true) {
			// Posted to the main looper because the caller is the auth worker thread and
			// CountDownTimer needs a looper thread.
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// 10000 ms total with a tick every 500 ms; onTick logs whole seconds left, so
					// 9500 ms shows 9.
					new CountDownTimer(AutoAuthRetryDelayAfterFailure, 500) {

						public void onFinish() {
							// Starts a new AuthWithUDID thread; the timer itself runs once and
							// does not repeat.
							authWithUDID(context);
						}

						public void onTick(long millisUntilFinished) {
							Log.d(TAG, "seconds remaining: " + millisUntilFinished / 1000);
						}
					}.start();
				}
			});
		}
	}
	
	/**
	 * Same 10 second delayed re-auth, but with no forceAutoretryIfAuthFails check, so an offline
	 * session always tries to get back online.
	 */
	private void performStartTimerForRetryingAuthAfterOffline(final Context context) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				new CountDownTimer(AutoAuthRetryDelayAfterFailure, 500) {
					
					public void onFinish() {
						authWithUDID(context);
					}
				
					public void onTick(long millisUntilFinished) {
						Log.d(TAG, "seconds remaining: " + millisUntilFinished / 1000);
					}
				}.start();
			}
		});
	}
	
	@SuppressWarnings("unchecked")
    private void performUpdateProfileInBackground(Context context, BDParams params) {
		
		// Task code 2; on success it refreshes the local identity from the server's updated
		// player_data.
		this.listener.didStartTask(2);
		
		try {
			//Create the post, header, and entity for the HttpConnection
			StringEntity entity = createEntity((BDParams)params.get("params")); 

			HttpClient client = new DefaultHttpClient();

			HttpPost post = new HttpPost(BDArenaSettings.getArenaRestApiURL() + (String)params.get("method") + ".php");

			post.setEntity(entity);
			HttpResponse response = client.execute(post);				
			HttpEntity resEntity = response.getEntity();
			if (resEntity == null) {
				
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				this.listener.updateProfileFailedForLocalPlayerWithError(error);
				return;
			}
			
			String result = stream2String(resEntity.getContent());
			
			result = new String(BDBase64.decode(result));
			
			String errorDescription;
			JSONObject jsonLoggedUser = null;

			try {
				jsonLoggedUser = new JSONObject(result);
			}
			catch (JSONException e) {

				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "JSONException");
				this.listener.updateProfileFailedForLocalPlayerWithError(error);
				return;
			}

			try {
				// A server error leaves local state untouched.
				int errorCode = jsonLoggedUser.getInt("error_code");

				if (errorCode != 0) {  

					try {
						errorDescription = jsonLoggedUser.getString("error_description");
					}
					catch (JSONException e) {
						errorDescription = "Undefined Error";
					}

					if (errorDescription == null) {
						errorDescription = "Undefined Error";
					}

					BDArenaError error = new BDArenaError("ArenaErrorDomain", errorCode);
					error.addParam("description", errorDescription);
					this.listener.updateProfileFailedForLocalPlayerWithError(error);
				}
				else {

					JSONObject jsonPlayerData = jsonLoggedUser.getJSONObject("player_data");

					int auid;
					String nickName;
					String accessToken;
					String avatarImageOriginal = "";
					String avatarImageThumb = "";
					String email = "";
					int registered;
					int dateOfBirth;
					String gender;

					// Required fields match login and registration; a missing one is reported as
					// 500 "Internal Server Error".
					try {

						//parse extra fields
						auid = jsonPlayerData.getInt("auid");
						accessToken = jsonPlayerData.getString("accessToken");
						nickName = new String(BDBase64.decode(jsonPlayerData.getString("nickname")));
						registered = jsonPlayerData.getInt("registered");
					}
					catch (JSONException e) {

						BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
						error.addParam("description", "Internal Server Error");
						this.listener.updateProfileFailedForLocalPlayerWithError(error);
						return;
					}

					try {
						avatarImageOriginal = jsonPlayerData.getString("avatarImageOriginal");
					}
					catch (JSONException e) {
						avatarImageOriginal = "";
					}

					try {
						avatarImageThumb = jsonPlayerData.getString("avatarImageThumb");
					}
					catch (JSONException e) {
						avatarImageThumb = "";
					}

					try {
						email = new String(BDBase64.decode(jsonPlayerData.getString("email")));
					}
					catch (JSONException e) {
						email = "";
					}


					// Any exception reading dateOfBirth gives 0, and gender falls back to "".
					try {
						dateOfBirth = jsonPlayerData.getInt("dateOfBirth");
					}
					catch (Exception e) {
						dateOfBirth = 0;
					}

					try {
						gender = jsonPlayerData.getString("gender");
					}
					catch (Exception e) {
						gender = "";
					}

					//set property values for the last authenticated device
					this._nickname = new String(nickName);
					this._accessToken = accessToken;
					this._auid = auid;
					this._registered = registered;

					// Registration is taken again from the response rather than assumed.
					this.isLocalPlayerRegistered = (this._registered == 1) ? true : false;

					//create the current local player data
					BDArenaPlayerData playerData = new BDArenaPlayerData();

					playerData.setAuid(this._auid);
					playerData.setNickname(this._nickname);
					playerData.setDeviceName("-");
					playerData.setDeviceSystemName("Android");
					playerData.setDeviceSystemVersion(Integer.valueOf(BDUtils.getAndroidVersion()).toString());
					playerData.setDeviceModel(BDUtils.getDeviceModel());
					playerData.setRegistered(this.isLocalPlayerRegistered);
					playerData.setEmail(email);
					playerData.setAvatarImageOriginal(avatarImageOriginal);
					playerData.setAvatarImageThumb(avatarImageThumb);
					playerData.setDateOfBirth(dateOfBirth);

					if (gender.startsWith("M")) {
						playerData.setGender("M");
					}
					else if (gender.startsWith("F")) {
						playerData.setGender("F");
					}

					//persists the value of the last authenticated player
					BDArenaPlayerData.saveData(context, playerData);

					//load local player data
					this.localPlayerData = BDArenaPlayerData.loadData(context);

					// Reports the reloaded stored record.
					this.listener.updateProfileSuccessForLocalPlayerWithData(this.localPlayerData);
				}
			}				
			catch (JSONException e) {

				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				this.listener.updateProfileFailedForLocalPlayerWithError(error);
			}
		}
		catch(UnsupportedEncodingException e) {

			BDArenaError error = new BDArenaError("UnsupportedEncodingException", -1);
			error.addParam("description", e.getMessage());
			this.listener.updateProfileFailedForLocalPlayerWithError(error);
		}
		catch(ClientProtocolException e) {

			BDArenaError error = new BDArenaError("ClientProtocolException", -1);
			error.addParam("description", e.getMessage());
			this.listener.updateProfileFailedForLocalPlayerWithError(error);
		}
		catch(IOException e) {

			BDArenaError error = new BDArenaError("IOException", -1);
			error.addParam("description", e.getMessage());
			this.listener.updateProfileFailedForLocalPlayerWithError(error);
		}
		catch(JSONException e) {

			BDArenaError error = new BDArenaError("JSONException", -1);
			error.addParam("description", e.getMessage());
			this.listener.updateProfileFailedForLocalPlayerWithError(error);
		}
		
	}	
	
	/**
	 * It sends a message using the TCP connection
	 *
	 * @param message the message to send
	 **/
	private int sender(String message) {

		// Sends only while both socket and writer exist; returns 0 after a flushed write and -1 if
		// either is missing or the write fails.
		if (this.socket != null & this.out != null) {
			
			BDLogger.d(TAG, "request sent -> " + message, BDArenaSettings.isEnabledArenaGateConsoleLog());

			//send data throw the tcp connection
			try {
				
				// The message, then the carriage-return terminator, then a flush so the gate gets
				// the request at once.
				this.out.write(message);
				this.out.write(this.lineSeparator);
				this.out.flush();
				return 0;
			}
			catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
		else {
		
			return -1;
		}
	}	
	
	/**
	 * Reads the stream line by line, ending every line with "\n", so any non-empty result ends
	 * with a newline. A read error returns the text gathered so far, and the stream is closed in
	 * every case.
	 */
	private String stream2String(InputStream is) {
        
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		
		StringBuilder sb = new StringBuilder();
		
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				
				sb.append(line + "\n");
			}
		}
		catch (IOException e) {
			
			e.printStackTrace();
		}
		finally {
			try {
				is.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}
	
	/**
	 * Offline login succeeds exactly when saved player data exists. It also replaces
	 * localPlayerData, even with null, so a failed attempt clears the in-memory player.
	 */
	private boolean tryToAuthInOfflineMode(Context context) {
		
		//try to login the local iOS/Android player into the Arena game engine
		this.localPlayerData = this.loadLatestLoggedInLocalPlayerData(context);
		this.isLocalPlayerAuthenticatedInOffline = this.localPlayerData != null;
		return this.isLocalPlayerAuthenticatedInOffline;
	}
	
	protected void authWithUDID(Context context) {
		// Each call starts a separate thread, and nothing here stops two auth runs from
		// overlapping.
		new AuthWithUDID(context).start();
	}
	
	/**
	 * Needs an authenticated (504) and registered (411) player; a temporary account cannot be
	 * deleted.
	 */
	protected void deleteAccount(Context context) {
		
		if (this.isLocalPlayerAuthenticated == false) {
			
			Log.d(TAG, "To perform deleteAccount, local player needs to be authenticated first");
			
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
			error.addParam("description", "Authentication missing");
			this.listener.deleteAccountFailedForLocalPlayerWithError(error);
			
			return;
		}
		
		if (this.isLocalPlayerRegistered == false) {
			
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 411);
			error.addParam("description", "Player not registered");
			
			Log.d(TAG, "It seems that local player runs on a temp account. To perform deleteAccount, local player needs to be registered and logged in");
			this.listener.deleteAccountFailedForLocalPlayerWithError(error);
			
			return;
		}
		
		BDParams params = new BDParams();
		params.put("method", "delete_account");
		
		//call the delete account Arena method
		BDParams paramsParams = new BDParams();
		paramsParams.put("environment", BDArenaSettings.isRunInSandbox() ? "sandbox" : "live");
		paramsParams.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
		// auid is sent as decimal text, e.g. 42 becomes "42".
		paramsParams.put("auid", Integer.valueOf(this._auid).toString());
		paramsParams.put("accessToken", this._accessToken);
		paramsParams.put("udid", BDUtils.getUniqueDeviceIdentifier());
		
		params.put("params", paramsParams);
		
		// Runs synchronously on the calling thread; the result arrives through deleteAccount
		// callbacks.
		this.performDeleteAccountInBackground(context, params);
	}
	
	protected String getAccessToken() {
		
		return this._accessToken;
	}

	/**
	 * Has no auth check, but it reads localPlayerData, which must be non-null. The target auid
	 * goes as an Integer, not as text.
	 */
	public void getDataForPlayerWithAuid(Context context, int auid) {
		
		BDParams params = new BDParams();
		params.put("method", "get_player_info");
		
		//call the get_player_info Arena method
		BDParams paramsParams = new BDParams();
		paramsParams.put("accessToken", this._accessToken);
		paramsParams.put("requesterAuid", this.localPlayerData.getAuid());
		paramsParams.put("auid", auid);
		
		params.put("params", paramsParams);
		
		this.performGetPlayerInfoInBackground(context, params);
	}
	
	/**
	 * Same as the single lookup, with the whole auid list placed under "auids".
	 */
	public void getDataForPlayersWithAuid(Context context, List<Integer> auids) {
		
		BDParams params = new BDParams();
		params.put("method", "get_players_info");
		
		//call the get_players_info Arena method
		BDParams paramsParams = new BDParams();
		paramsParams.put("accessToken", this._accessToken);
		paramsParams.put("requesterAuid", this.localPlayerData.getAuid());
		paramsParams.put("auids", auids);
		
		params.put("params", paramsParams);
		
		this.performGetPlayersInfoInBackground(context, params);		
	}
	
	protected BDArenaPlayerData getLocalPlayerData() {
		
		return this.localPlayerData;
	}
	
	protected boolean isAuthLoopAlreadyInProgress() {
		
		return this.isAuthLoopAlreadyInProgress;
	}
	
	protected boolean isForceAutoretryIfAuthFails() {
		
		return this.forceAutoretryIfAuthFails;
	}
	
	protected boolean isLocalPlayerAuthenticated() {
		
		return this.isLocalPlayerAuthenticated;
	}

	public boolean isLocalPlayerAuthenticatedInOffline() {
		
		return this.isLocalPlayerAuthenticatedInOffline;
	}
	
	protected boolean isLocalPlayerRegistered() {
		
		return this.isLocalPlayerRegistered;
	}
	
	/**
	 * Reports the flag set by setRetry; every AuthWithUDID run resets it to false.
	 */
	public boolean isRetry() {
		
		return retrying;
	}
	
	/**
	 * Login needs an authenticated device session (504 otherwise), but not a registered one.
	 */
	@SuppressLint("DefaultLocale")
	protected void loginWithEmail(Context context, String email, String password) {
		
		if (this.isLocalPlayerAuthenticated == false) {
			
			Log.d(TAG, "To perform login, local player needs to be authenticated first");
			
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
			error.addParam("description", "Authentication missing");
			this.listener.loginFailedForLocalPlayerWithError(error);
			
			return;
		}
		
		BDParams paramsBridgeParams = new BDParams();
		
		paramsBridgeParams.put("environment", BDArenaSettings.isRunInSandbox() ? "sandbox" : "live");
		paramsBridgeParams.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
		paramsBridgeParams.put("email", BDBase64.encodeBytes(email.toLowerCase().getBytes()));
		paramsBridgeParams.put("password", BDBase64.encodeBytes(password.getBytes()));
		paramsBridgeParams.put("udid", BDUtils.getUniqueDeviceIdentifier());
		
		BDParams paramsBridge = new BDParams();
		paramsBridge.put("method", "login");
		paramsBridge.put("params", paramsBridgeParams);
		
		this.performLoginInBackground(context, paramsBridge);
	}
	
	/**
	 * Needs an authenticated (504) and registered (411) player; a temporary session has nothing to
	 * log out of.
	 */
	protected void logout(Context context) {
		
		if (this.isLocalPlayerAuthenticated == false) {
			
			Log.d(TAG, "To perform logout, local player needs to be authenticated first");
			
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
			error.addParam("description", "Authentication missing");
			this.listener.logoutFailedForLocalPlayerWithError(error);
			
			return;
		}
		
		if (this.isLocalPlayerRegistered == false) {
			
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 411);
			error.addParam("description", "Player not registered");
			
			Log.d(TAG, "It seems that local player runs on a temp account. To perform logout, local player needs to be registered and logged in");
			this.listener.logoutFailedForLocalPlayerWithError(error);
			
			return;
		}
		
		BDParams params = new BDParams();
		params.put("method", "logout");
		
		//call the logout Arena method
		BDParams paramsParams = new BDParams();
		paramsParams.put("environment", BDArenaSettings.isRunInSandbox() ? "sandbox" : "live");
		paramsParams.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
		// Sends the current identity, so a successful auth or login must have filled _auid and
		// _accessToken first.
		paramsParams.put("auid", Integer.valueOf(this._auid).toString());
		paramsParams.put("accessToken", this._accessToken);
		paramsParams.put("udid", BDUtils.getUniqueDeviceIdentifier());
		
		params.put("params", paramsParams);
		
		this.performLogoutInBackground(context, params);
	}
	
	/**
	 * Unlike the other entry points, a missing auth is reported here as 500 "Internal Server
	 * Error" rather than 504; no registration check applies.
	 */
	@SuppressLint("DefaultLocale")
    protected void registerLocalPlayerProfileInfo(Context context, BDParams bbParams) {
		
		if (this.isLocalPlayerAuthenticated == false) {
			
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
			error.addParam("description", "Internal Server Error");
			this.listener.registerProfileFailedForLocalPlayerWithError(error);
			return;
		}

		// bbParams must hold email, nickname and password as Strings, isMale as Boolean and
		// dateOfBirth as Integer; a missing isMale or dateOfBirth throws when unboxed.
		String email = ((String)bbParams.get("email")).toLowerCase();
		String nickname = (String)bbParams.get("nickname");
		String password = (String)bbParams.get("password");
		boolean isMale = (Boolean)bbParams.get("isMale");
		int dateOfBirth = (Integer)bbParams.get("dateOfBirth");
		
		byte [] image = null;
		try {
			// The image is optional; a missing entry or a failed cast leaves it null and it is not
			// sent.
			image = (byte[])bbParams.get("image");
		} 
		catch (Exception e) {}

		BDParams paramsBridgeParams = new BDParams();
		paramsBridgeParams.put("environment", BDArenaSettings.isRunInSandbox() ? "sandbox" : "live");
		paramsBridgeParams.put("udid", BDUtils.getUniqueDeviceIdentifier());
		paramsBridgeParams.put("auid", Integer.valueOf(this._auid).toString());
		paramsBridgeParams.put("accessToken", this._accessToken);
		paramsBridgeParams.put("email", BDBase64.encodeBytes(email.getBytes()));
		paramsBridgeParams.put("nickname", BDBase64.encodeBytes(nickname.getBytes()));
		paramsBridgeParams.put("password", BDBase64.encodeBytes(password.getBytes()));
		// Gender is sent as the isMale boolean, not as the M or F letter stored locally.
		paramsBridgeParams.put("gender", (Boolean)isMale);
		paramsBridgeParams.put("dateOfBirth", (Integer)dateOfBirth);
		if (image != null) paramsBridgeParams.put("image", BDBase64.encodeBytes(image));

		BDParams bridgeParams = new BDParams();
		bridgeParams.put("method", "register_player");
		bridgeParams.put("params", paramsBridgeParams);
		
		this.performRegisterProfileInBackground(context, bridgeParams);
	}
	
	/**
	 * Only clears the two flags; the identity fields and localPlayerData are kept.
	 */
	protected void resetLocalPlayerStatus() {
		
		this.isLocalPlayerAuthenticated = false;
		this.isLocalPlayerRegistered = false;
	}
	
	/**
	 * Needs an authenticated session (504 otherwise); the email is lower-cased and Base64-encoded
	 * as in login.
	 */
	@SuppressLint("DefaultLocale")
    protected void resetPassword(Context context, String email) {
		
		if (this.isLocalPlayerAuthenticated == false) {
			
			Log.d(TAG, "To perform resetPassword, local player needs to be authenticated first");
			
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
			error.addParam("description", "Authentication missing");
			this.listener.resetPasswordFailedForPlayerWithError(error);
			
			return;
		}
		
		BDParams paramsBridgeParams = new BDParams();
		paramsBridgeParams.put("email", BDBase64.encodeBytes(email.toLowerCase().getBytes()));
		paramsBridgeParams.put("auid", Integer.valueOf(this._auid).toString());
		paramsBridgeParams.put("accessToken", this._accessToken);
		paramsBridgeParams.put("udid", BDUtils.getUniqueDeviceIdentifier());
		// Sends the device's default language code.
		paramsBridgeParams.put("language", Locale.getDefault().getLanguage());
		paramsBridgeParams.put("appKey", BDArenaConnectorCore.getInstance().getAppKey());
		// The hash is computed from the entries already in the map, so it must be added last;
		// anything put after it would not be covered.
		paramsBridgeParams.put("hash", BDHashing.hashForResetPassword(paramsBridgeParams));
		
		BDParams paramsBridge = new BDParams();
		paramsBridge.put("method", "reset_password");
		paramsBridge.put("params", paramsBridgeParams);
		
		this.performResetPasswordInBackground(context, paramsBridge);		
	}
	
	protected void setAccessToken(String accessToken) {
		
		this._accessToken = accessToken;
	}
	
	/**
	 * Lets the owner reset the in-progress flag, which this class clears only after a successful
	 * online auth.
	 */
	protected void setAuthLoopAlreadyInProgress(boolean authLoopAlreadyInProgress) {
		
		this.isAuthLoopAlreadyInProgress = authLoopAlreadyInProgress;
	}

	/**
	 * Must be set before an auth fails for the failure timer to run; the offline timer ignores it.
	 */
	protected void setForceAutoretryIfAuthFails(boolean forceAutoretryIfAuthFails) {
		
		this.forceAutoretryIfAuthFails = forceAutoretryIfAuthFails;
	}
	
	/**
	 * Changes the gate used by every entry point without touching the identity fields.
	 */
	protected void setLocalPlayerAuthenticated(boolean isPlayerAuthenticated) {
		
		this.isLocalPlayerAuthenticated = isPlayerAuthenticated;
	}
	
	protected void setLocalPlayerData(BDArenaPlayerData playerData) {
		
		this.localPlayerData = playerData;
	}
	
	protected void setLocalPlayerRegistered(boolean isPlayerRegistered) {
		
		this.isLocalPlayerRegistered = isPlayerRegistered;
	}
	
	public void setRetry(boolean retry) {
		
		this.retrying = retry;
	}
	
	/**
	 * Needs an authenticated (504) and registered (411) player; temporary accounts cannot update a
	 * profile.
	 */
	protected void updateLocalPlayerProfileInfo(Context context, BDParams bParams) {
		
		if (this.isLocalPlayerAuthenticated == false) {
			
			Log.d(TAG, "To perform Profile Info Update, local player needs to be authenticated first");
			
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
			error.addParam("description", "Authentication missing");
			this.listener.updateProfileFailedForLocalPlayerWithError(error);
			
			return;
		}
		
		if (this.isLocalPlayerRegistered == false) {
			
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 411);
			error.addParam("description", "Player not registered");
			
			Log.d(TAG, "It seems that local player runs on a temp account. To perform Profile Info Update, local player needs to be registered.");
			this.listener.updateProfileFailedForLocalPlayerWithError(error);
			return;
		}
		
		// nickname, newPassword and oldPassword must be non-null Strings, and isMale and
		// dateOfBirth non-null, or the casts and length checks throw.
		String nickname = (String)bParams.get("nickname");
		String newPassword = (String)bParams.get("newPassword");
		String oldPassword = (String)bParams.get("oldPassword");
		boolean isMale = (Boolean)bParams.get("isMale");
		int dateOfBirth = (Integer)bParams.get("dateOfBirth");
		
		byte [] image = null;
		try {
			image = (byte[])bParams.get("image");
		} 
		catch (Exception e) {}
		
		//call the update profile Arena method
		BDParams paramsParams = new BDParams();

		paramsParams.put("environment", BDArenaSettings.isRunInSandbox() ? "sandbox" : "live");
		paramsParams.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
		paramsParams.put("udid", BDUtils.getUniqueDeviceIdentifier());
		paramsParams.put("auid", Integer.valueOf(this._auid).toString());
		paramsParams.put("accessToken", this._accessToken);
		paramsParams.put("nickname", BDBase64.encodeBytes(nickname.getBytes()));

		// An empty newPassword or oldPassword leaves that key out of the request entirely.
		if (newPassword.length() > 0) {
			paramsParams.put("newPassword", BDBase64.encodeBytes(newPassword.getBytes()));
		}

		if (oldPassword.length() > 0) {
			paramsParams.put("oldPassword", BDBase64.encodeBytes(oldPassword.getBytes()));
		}

		paramsParams.put("gender", (Boolean)isMale);
		paramsParams.put("dateOfBirth", (Integer)dateOfBirth);

		// The image is included only when present, as Base64 of its raw bytes.
		if (image != null) {
			paramsParams.put("image", BDBase64.encodeBytes(image));
		}
		
		BDParams bridgeParams = new BDParams();
		bridgeParams.put("method", "update_player");
		bridgeParams.put("params", paramsParams);
		
		// Runs synchronously; the result arrives through the updateProfile callbacks.
		this.performUpdateProfileInBackground(context, bridgeParams);
	}
}
