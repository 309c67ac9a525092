/*
 * Maintains one TCP connection to the arena chat server and turns the public request methods into
 * one-line requests and the server's replies into listener callbacks. connect() starts a
 * DoConnectionThread that runs connectStart: it reads the greeting, follows port redirects, sends
 * the auth request, and on success starts a Receiver and a PingSenderThread. The Receiver splits
 * incoming text on "\r", Base64-decodes each frame and queues it on messageStack; the
 * MessageProcessor that the Receiver starts polls that queue, parses each entry as JSON and
 * dispatches on its "response" field. All threads share the socket, in and out fields, and
 * closeConnection nulling them is what every thread treats as disconnection. Host and port must be
 * set and the local player authenticated before connect() can succeed.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.util.Log;

import com.calrolin.bdarenaconnector.data.BDArenaChatHistoryItemData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaRoomData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A connector that manages the connection to the arena chat server
 * <br>
 * <br>FUNCTIONALITIES
 * <ul>
 * <li> connect/disconnect</li>
 * <li> send/receive message</li>
 * <li> join a room</li>
 * <li> leave a room</li> 
 * <li> administrate a room and upgrade the restriction-mask of a player in a room</li>
 * <li> ignore / accept messages from a player</li> 
 * <li> keep the player's profile information updated</li>
 * </ul>
 * 
 * 
 * 
 * @see com.calrolin.bdarenaconnector.core.BDArenaChatConnectorListener
 * @see com.calrolin.bdarenaconnector.core.BDArenaConnectorCore
 * 
 */
public class BDArenaChatConnector {

	/**
	 * Log tag shared by the Log and BDLogger calls of this class and of its inner threads.
	 */
	private final static String TAG = "BDArenaChatConnector";
	
	// arena chat methods
	private static final String ARENA_CHAT_METHOD_GET_NUMBER_OF_PLAYERS_GLOBAL = "arena_internal_get_number_of_players_global";
	/**
	 * Each request constant is sent as the "method" value; the server's reply carries the same
	 * string in its "response" field, which MessageProcessor compares against to choose a listener
	 * callback.
	 */
	private static final String ARENA_CHAT_METHOD_GET_NUMBER_OF_PLAYERS_IN_ROOM = "arena_internal_get_number_of_players_in_room";
	private static final String ARENA_CHAT_METHOD_GET_STATUS_FOR_PLAYER = "arena_internal_get_status_for_player";
	private static final String ARENA_CHAT_METHOD_GET_ROOMS_LIST = "arena_internal_get_rooms_list";
	private static final String ARENA_CHAT_METHOD_JOIN_ROOM = "arena_internal_join_room";
	private static final String ARENA_CHAT_METHOD_LEAVE_ROOM = "arena_internal_leave_room";
	private static final String ARENA_CHAT_METHOD_GET_PLAYERS_LIST_FOR_ROOM = "arena_internal_get_players_list_for_room";
	private static final String ARENA_CHAT_METHOD_SEND_MESSAGE_IN_ROOM = "arena_internal_send_message_in_room";
	private static final String ARENA_CHAT_METHOD_SEND_MESSAGE_TO_PLAYER = "arena_internal_send_message_to_player";
	private static final String ARENA_CHAT_METHOD_GET_IGNORED_PLAYERS_LIST = "arena_internal_get_ignored_players_list";
	private static final String ARENA_CHAT_METHOD_START_IGNORING_MESSAGES_FROM_PLAYER = "arena_internal_start_ignoring_messages_from_player";
	private static final String ARENA_CHAT_METHOD_END_IGNORING_MESSAGES_FROM_PLAYER = "arena_internal_end_ignoring_messages_from_player";	
	private static final String ARENA_CHAT_METHOD_PROFILE_DID_UPDATE = "arena_internal_profile_did_update";
	/**
	 * Used only inside connectStart: it is the method of the handshake request and must be echoed
	 * back in the handshake reply, which is read there directly and never reaches
	 * MessageProcessor.
	 */
	private static final String ARENA_CHAT_METHOD_AUTH_WITH_UDID_AND_TOKEN = "arena_internal_auth_with_udid_and_token";
	/**
	 * Sent by PingSenderThread; MessageProcessor has no branch for this name, so any echo of it
	 * falls through to the final continue and is dropped.
	 */
	private static final String ARENA_CHAT_METHOD_PING_COMMAND = "arena_internal_ping";
	private static final String ARENA_CHAT_METHOD_GET_ROOMS_FOR_PLAYER = "arena_internal_get_rooms_for_player";
	private static final String ARENA_CHAT_METHOD_GET_RESTRICTION_MASK_FOR_PLAYER = "arena_internal_get_restriction_mask_for_player";
	private static final String ARENA_CHAT_METHOD_SET_RESTRICTION_FOR_PLAYER_IN_ROOM = "arena_internal_set_restriction_for_player_in_room";
	private static final String ARENA_CHAT_METHOD_GET_RESTRICTIONS_FOR_ROOMS_GLOBAL = "arena_internal_get_restrictions_for_rooms_global";
	private static final String ARENA_CHAT_METHOD_GET_HISTORY_FOR_ROOM = "arena_internal_get_history_for_room";
	private static final String ARENA_CHAT_METHOD_CLEAR_HISTORY_FOR_ROOM = "arena_internal_clear_history_for_room";
	private static final String ARENA_CHAT_METHOD_GET_PRIVATE_HISTORY_FOR_PLAYER = "arena_internal_get_private_history_for_player";
	private static final String ARENA_CHAT_METHOD_CLEAR_PRIVATE_HISTORY_FOR_PLAYER = "arena_internal_clear_private_history_for_player";
	private static final String ARENA_CHAT_METHOD_ADD_RESTRICTION_FOR_PLAYER_IN_ROOM = "arena_internal_add_restriction_for_player_in_room";
	private static final String ARENA_CHAT_METHOD_REMOVE_RESTRICTION_FOR_PLAYER_IN_ROOM = "arena_internal_remove_restriction_for_player_in_room";
	
	
	
	// arena chat method responses
	private static final String ARENA_CHAT_METHOD_PLAYER_JOINED_ROOM = "arena_internal_player_joined_room";
	private static final String ARENA_CHAT_METHOD_PLAYER_LEFT_ROOM = "arena_internal_player_left_room";
	/**
	 * These names are matched against incoming "response" values; no request method in this class
	 * sends them.
	 */
	private static final String ARENA_CHAT_METHOD_MESSAGE_RECEIVED_IN_ROOM = "arena_internal_message_received_in_room";
	private static final String ARENA_CHAT_METHOD_MESSAGE_RECEIVED_FROM_PLAYER = "arena_internal_message_received_from_player";
	/**
	 * The notification carries an "action" field; MessageProcessor compares it without case
	 * against "start" and "stop" and ignores any other value.
	 */
	private static final String ARENA_CHAT_METHOD_NOTIFICATION_REMOTE_PLAYER_START_END_IGNORING_MESSAGES = "arena_internal_notification_remote_player_start_end_ignoring_messages";
	/**
	 * The reply with this name holds a numeric "result" that MessageProcessor maps to success,
	 * already-set, or one of the error codes 603 to 606, with 500 as the fallback.
	 */
	private static final String ARENA_CHAT_METHOD_RESTRICTION_UPDATED_FOR_PLAYER_IN_ROOM = "arena_internal_restriction_updated_for_player_in_room";
	private static final String ARENA_CHAT_METHOD_NOTIFICATION_RESTRICTION_UPDATED_FOR_LOCAL_PLAYER_IN_ROOM = "arena_internal_notification_restriction_updated_for_local_player_in_room";
	private static final String ARENA_CHAT_METHOD_NOTIFICATION_RESTRICTION_UPDATED_FOR_PLAYER_IN_ROOM = "arena_internal_notification_restriction_updated_for_player_in_room";
	
	
	// arena chat exception error codes
	
	/**
	 * code 600 -> Room Does Not Exists 
	 */
	private final static int REQUEST_FAIL_ERROR_ROOM_DOES_NOT_EXISTS = 600;
	/**
	 * code 601 -> Local player is not in the room
	 */
	private final static int REQUEST_FAIL_ERROR_LOCAL_PLAYER_NOT_IN_ROOM = 601;

	/**
	 * Interval in seconds; PingSenderThread multiplies it by 1000 before comparing it with a
	 * millisecond difference.
	 */
	private final int pingTimeInterval = 10;
	/**
	 * Ends every outgoing request in sender and marks the end of every incoming frame in Receiver,
	 * so both directions depend on the same single character.
	 */
	private final String lineSeparator = "\r";
	
	/**
	 * Non-null from the moment the TCP connection opens until closeConnection runs, before the
	 * handshake has finished; isConnected and connect rely only on this field.
	 */
	private Socket socket;
	/**
	 * Wraps the socket output stream using the platform default charset; sender writes through it
	 * from whichever thread calls a request method or pings.
	 */
	private BufferedWriter out;
	/**
	 * Read by connectStart during the handshake and afterwards only by Receiver; nulled by
	 * closeConnection, which Receiver then detects on its next read.
	 */
	private BufferedReader in;
	/**
	 * An empty host together with port -1 means not configured; connect refuses in that state and
	 * reports error 504.
	 */
	private String host;
	private int port;
	/**
	 * Needed only to read the app version that goes into the auth request.
	 */
	private Context context;
	/**
	 * Starts at -1 so that the first check in PingSenderThread passes and a ping goes out at once;
	 * it is not reset when a new connection is made.
	 */
	private long lastPingTime;
	/**
	 * Callbacks arrive on the caller's thread for the immediate outcomes of connect, and otherwise
	 * on DoConnectionThread, Receiver, PingSenderThread or MessageProcessor, never on a thread
	 * chosen by the listener.
	 */
	private BDArenaChatConnectorListener listener;
	/**
	 * Created only after a successful authentication; Receiver cancels it when the connection
	 * closes.
	 */
	private PingSenderThread senderThread;
	
	/**
	 * Used as a first-in first-out queue: Receiver appends at the end and MessageProcessor removes
	 * index 0, both while holding the list's own monitor. It is never cleared, so entries left
	 * when a processor stops are handled by the next one.
	 */
	private ArrayList<String> messageStack = new ArrayList<String>();
	/**
	 * Replaced only when absent or when its stop flag is set, which the Receiver itself sets once
	 * it sees the connection close.
	 */
	private Receiver receiver;
	/**
	 * Guards the check-and-replace of receiver in startReceivingThread.
	 */
	private Object receiverLock = new Object();
	/**
	 * Created and started by Receiver.run, and stopped by the Receiver through its stop flag when
	 * the connection closes.
	 */
	private MessageProcessor processorThread;

	
	/**
	 * Protected, so only package code creates the connector; nothing touches the network until
	 * connect() is called after setHost and setPort.
	 */
	protected BDArenaChatConnector(Context activityContext, BDArenaChatConnectorListener chatListener){
		this.context = activityContext;
		this.lastPingTime = -1;
		this.socket = null;
		this.listener = chatListener;
		this.host = "";
		this.port = -1;
	}
	
	/**
	 * Called by Receiver for every complete decoded frame; the lock pairs with getMessageFromStack
	 * so the two threads never modify the list at the same time.
	 */
	private void addMessageToStack(String message){
		synchronized (messageStack) {
			messageStack.add(message);	
		}
	}
	
	/**
	 * Closes writer, reader and socket in that order and nulls each, so repeated calls do nothing.
	 * An IOException from any close is swallowed and the remaining fields keep their values. It
	 * does not stop any thread: Receiver finds in null or closed on its next read and performs the
	 * shutdown itself.
	 */
	private void closeConnection(){
		try{
			if(out != null){
				out.close();
				out = null;
			}
			
			if(in != null){
				in.close();	
				in = null;
			}
			
			if(socket != null){
				socket.close();
				socket = null;
			}
			
			
		}catch(IOException ioex){}	
	}
	
	/**
	 * Same as closeConnection, but first logs the cause's message through Log; callers pass the
	 * exception that ended the attempt.
	 */
	private void closeConnection(Exception ex){
		Log.d(TAG,"Connection closed: cause-> "+ex.getMessage());
		closeConnection();
	}
	
	/**
	 * Runs on a DoConnectionThread. Every exit except the break after a successful auth calls
	 * arenaChatConnectionFailedWithError and returns, so the listener always receives exactly one
	 * outcome for each attempt.
	 */
	private void connectStart(){
			
			// Local copies let an overload redirect change the port for the next loop pass while
			// the configured port stays unchanged for comparison.
			String destinationHost = host;
			int destinationPort = port;		
					
			// Repeats only when the server answers with an overload redirect to a port other than
			// the configured one; a successful auth breaks out and every other outcome returns.
			while(true){
			
				try{
					// Blocks until the TCP connection opens or fails, which is why this runs off
					// the caller's thread.
					socket = new Socket(destinationHost, destinationPort);
					// The 30 s read timeout applies to both handshake reads here and to every
					// later Receiver read, where a timeout is ignored and the read is simply tried
					// again.
					socket.setSoTimeout(30000);
					out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					
				}catch (UnknownHostException e) {
					// A host name that cannot be resolved is reported as error 505 "Demon is
					// unreachable", distinct from the 500 given for other socket failures.
					BDLogger.d(TAG,"gethostbyname failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 505);
					error.addParam("description", "Demon is unreachable");
					closeConnection(e);
					listener.arenaChatConnectionFailedWithError(error);
					return;			
				} catch (IOException e) {
					BDLogger.d(TAG,"socket error", BDArenaSettings.isEnabledArenaChatConsoleLog());
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
					error.addParam("description", "SOCKET error");
					closeConnection(e);
					listener.arenaChatConnectionFailedWithError(error);
					return;
				} catch (NullPointerException e) {
					BDLogger.d(TAG,"socket error", BDArenaSettings.isEnabledArenaChatConsoleLog());
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
					error.addParam("description", "SOCKET error");
					closeConnection(e);
					listener.arenaChatConnectionFailedWithError(error);
					return;
				}

				String response;
				
				try{
					// Only one read is made, so the greeting comparison below sees whatever
					// arrived in that single read, up to 1024 chars.
					char[] buffer = new char[1024];
					int l = in.read(buffer,0,buffer.length);
					// A return of -1 means the server closed the stream before sending any
					// greeting; this is reported as the handshake failure 506.
					if(l==-1){
						BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
						error.addParam("description", "Demon handshake failed");
						listener.arenaChatConnectionFailedWithError(error);
						closeConnection();
						return;
					}//end if
					else{
						response = new String(buffer,0,l);
					}//end else
					
				}catch(SocketTimeoutException e){
					BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
					error.addParam("description", "Demon handshake failed");
					closeConnection(e);
					listener.arenaChatConnectionFailedWithError(error);
					return;
				}catch(IOException e){
					BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
					error.addParam("description", "Demon handshake failed");
					closeConnection(e);
					listener.arenaChatConnectionFailedWithError(error);
					return;
				}
				
				// The match is exact and includes the trailing newline; any other text that is not
				// the overload notice falls to the final else and error 506.
				if(response.equals("welcome to arena proxy\n")){
					
					BDLogger.d(TAG, "response received -> "+response, BDArenaSettings.isEnabledArenaChatConsoleLog());
					
					BDParams params0 = new BDParams();
								
					params0.put("method", ARENA_CHAT_METHOD_AUTH_WITH_UDID_AND_TOKEN);
					// The access token and device identifier are Base64-encoded before being
					// placed in the request, and the app version is sent as returned.
					params0.put("access_token", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getAccessToken().getBytes()));
					params0.put("udid", BDBase64.encodeBytes(BDUtils.getUniqueDeviceIdentifier().getBytes()));
					params0.put("app_version", BDUtils.getAppVersion(context));
									
					// sender returns -1 when the write fails; only that value is treated as a
					// failed handshake here.
					if(sender(params0.getAsString())==-1){
						BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
						error.addParam("description", "Demon handshake failed");
						closeConnection();
						listener.arenaChatConnectionFailedWithError(error);
						return;
					}
					
										
					String aux;
	
					// read response from stream				
					try{
						// The auth reply is also expected in a single read; the whole chunk is
						// Base64-decoded and turned into a string with the default charset.
						char[] buffer = new char[1024];
						int l = in.read(buffer,0,buffer.length);
						if(l==-1){
							BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
							BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
							error.addParam("description", "Demon handshake failed");
							listener.arenaChatConnectionFailedWithError(error);
							closeConnection();
							return;
						}//end if
						else{						
							String base64string = new String(buffer,0,l);
							byte[] cData = BDBase64.decode(base64string);
							aux = new String(cData,0,cData.length);		
							BDLogger.d(TAG, "response received ->(len = "+l+") "+aux, BDArenaSettings.isEnabledArenaChatConsoleLog());
						}//end else
						
					}catch(SocketTimeoutException e){
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
						error.addParam("description", "Demon handshake failed");
						closeConnection(e);
						listener.arenaChatConnectionFailedWithError(error);
						return;
						
					}catch(IOException e){
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
						error.addParam("description", "Demon handshake failed");
						closeConnection(e);
						listener.arenaChatConnectionFailedWithError(error);
						return;
					}
					
					//parse de message received
					try {
						JSONObject parser = new JSONObject(aux);
							
						// The reply must echo the auth method name and carry an int "result": -1
						// gives 508 "Client version not allowed to connect", 1 gives success, and
						// any other value gives 506. A missing field raises JSONException, which
						// also ends in 506.
						if(parser.getString("response").equals(ARENA_CHAT_METHOD_AUTH_WITH_UDID_AND_TOKEN)){
							
							int authResult = parser.getInt("result");

							if(authResult == -1){
								BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 508);
								error.addParam("description", "Client version not allowed to connect");
								closeConnection();
								listener.arenaChatConnectionFailedWithError(error);
								return;
							}
							else if(authResult==1){
							
								//start receiver
								startReceivingThread();
								
								//start sender ping
								senderThread = new PingSenderThread();
								senderThread.start();
								// Leaves the retry loop for the success log and the
								// arenaChatConnectionEstabilished callback after it.
								break;
							}else{
								BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
								error.addParam("description", "Demon handshake failed");
								closeConnection();
								listener.arenaChatConnectionFailedWithError(error);
								return;
							}
							
						}else{
							BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
							BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
							error.addParam("description", "Demon handshake failed");
							closeConnection();
							listener.arenaChatConnectionFailedWithError(error);
							return;
						}
						
					}catch(JSONException e){//end catch
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
						error.addParam("description", "Demon handshake failed");
						closeConnection(e);
						listener.arenaChatConnectionFailedWithError(error);
						return;
					}	
					
				}else if(response.startsWith("server overloaded, retry connecting on port:")){
					try{
						
						// Worked example: "server overloaded, retry connecting on port:5001\n" is
						// trimmed, the prefix is cut off, and Integer.valueOf gives 5001. Any
						// non-numeric remainder throws NumberFormatException and ends in 506.
						int avaliablePort = Integer.valueOf(response.trim().substring("server overloaded, retry connecting on port:".length()));
						// The current socket is closed before the next loop pass assigns a fresh
						// socket, reader and writer.
						closeConnection();
						
						// the server redirected back to the originally configured port
						if(port == avaliablePort){
							BDLogger.d(TAG,"server overloaded", BDArenaSettings.isEnabledArenaChatConsoleLog());
							BDArenaError error = new BDArenaError("ArenaErrorDomain", 507);
							error.addParam("description", "Demon is overloaded");
							closeConnection();
							listener.arenaChatConnectionFailedWithError(error);
							return;
						}
						
						// The next loop pass connects to this port on the same host.
						destinationPort = avaliablePort;
						
					}catch(NumberFormatException e){
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
						error.addParam("description", "Demon handshake failed");
						closeConnection(e);
						listener.arenaChatConnectionFailedWithError(error);
						return;					
					}
				}
				else{
					BDLogger.d(TAG,"handshake failed", BDArenaSettings.isEnabledArenaChatConsoleLog());
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 506);
					error.addParam("description", "Demon handshake failed");
					closeConnection();
					listener.arenaChatConnectionFailedWithError(error);
					return;
				}	
			}
			
		
			// Reached only through the break taken after auth result 1.
			BDLogger.d(TAG,"connection with arena server estabilished", BDArenaSettings.isEnabledArenaChatConsoleLog());
			listener.arenaChatConnectionEstabilished();
					
	}
	
	/**
	 * adds or updates a restriction for a particular player in a room.
	 * @param restriction	-Restriction to be added
	 * @param auid			-Arena UID of the player
	 * @param roomName		-Room name where the player is registered
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 */
	public int addRestrictionForPlayer(int restriction,int auid,String roomName){
		
		// Returns -1 without sending when not connected, otherwise sender's result: 0 once the
		// line is written and flushed, -1 if the write fails. The auid and restriction go as
		// decimal strings and the room name as Base64 of its default-charset bytes.
		int res = -1;
		
		if(isConnected()){
			
			String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());
			BDParams params0 = new BDParams();
						
			params0.put("method", ARENA_CHAT_METHOD_ADD_RESTRICTION_FOR_PLAYER_IN_ROOM);
			params0.put("auid",Integer.valueOf(auid).toString());
			params0.put("restriction",Integer.valueOf(restriction).toString());
			params0.put("room_name",encodedRoomName);
						
			res = sender(params0.getAsString());
		}

		return res;
		
	}
	
	/**
	 * sends the local player's updated profile information to the arena chat server.
	 * Nothing is sent if there is no open connection.
	 */
	protected void arenaConnectorLocalPlayerDidUpdateProfileInfo(){
		
		// Tests socket directly, the same test isConnected uses, and discards sender's result, so
		// a failed write is not reported to anyone.
		if(socket != null){
			// The auid comes from the core's cached local player data, and the token and device
			// identifier are encoded in the same way as in the handshake.
			BDArenaPlayerData myProfileData = BDArenaConnectorCore.getInstance().getLocalPlayerData();
			
			BDParams params1 = new BDParams();
			
			params1.put("method", ARENA_CHAT_METHOD_PROFILE_DID_UPDATE);
			params1.put("auid", Integer.valueOf(myProfileData.getAuid()).toString());
			String access_token64 = BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getAccessToken().getBytes());
			String udid64 = BDBase64.encodeBytes(BDUtils.getUniqueDeviceIdentifier().getBytes());
			params1.put("access_token", access_token64);
			params1.put("udid", udid64);
			
			sender(params1.getAsString());
		}
				
	}
	
	/**
	 * clears the history stack for a particular room
	 * @param roomName	-name of the room
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 */
	public int clearHistoryForRoom(String roomName){
		
		// The reply is handled in MessageProcessor: result 0 calls
		// arenaChatHistorySuccessfullyCleared, -1, -2 and -4 call arenaChatHistoryFailedToClear
		// with 605, 603 or 606, and any other value goes to arenaChatRequestDidFail with 500.
		int res = -1;
		
		if(isConnected()){

			String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());

			BDParams params0 = new BDParams();
						
			params0.put("method", ARENA_CHAT_METHOD_CLEAR_HISTORY_FOR_ROOM);
			
			// encoded room name
			params0.put("room_name", encodedRoomName);
						
			res = sender(params0.getAsString());					
		}
		
		return res;
		
	}
	
	/**
	 * clears the private history stack associated with a particular player
	 * @param targetAuid	-Arena UID of the player
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 */
	public int clearPrivateHistoryForPlayer(int targetAuid){
		
		// Reply result 0 calls arenaChatHistoryPrivateSuccessfullyCleared; -5 calls
		// arenaChatHistoryPrivateFailedToClear with 500; any other value goes to
		// arenaChatRequestDidFail instead.
		int res = -1;
		
		if(isConnected()){

			BDParams params0 = new BDParams();

			params0.put("method", ARENA_CHAT_METHOD_CLEAR_PRIVATE_HISTORY_FOR_PLAYER);

			params0.put("target_auid", Integer.valueOf(targetAuid).toString());

			res = sender(params0.getAsString());					
		}
		
		return res;
		
	}
	
	/**
	 * makes the connection to the arenaChat server if the player is authenticated. 
	 * if the connection is successfully established the listener called is 
	 * "arenaChatConnectionEstabilished" if not the listener called is "arenaChatConnectionFailedWithError".
	 */
	public void connect(){
				
		// Three outcomes: already connected gives an immediate established callback on the
		// caller's thread without any network work, configured host and port start a background
		// attempt, and anything else reports 504 at once.
		if(BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated()){
						
			if(socket != null){
				listener.arenaChatConnectionEstabilished();	
			}//end if
			else if(!host.equals("") && port >= 0){
				DoConnectionThread thread = new DoConnectionThread();
				thread.start();
			}
			else{
				BDLogger.d(TAG," missing connection parameters (try to authenticate first)", BDArenaSettings.isEnabledArenaChatConsoleLog());
				
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
				error.addParam("description", "Authentication required");
				listener.arenaChatConnectionFailedWithError(error);
			}	
		}else{
			Log.d(TAG, "before connecting to chat, the local player needs to be authenticated.");
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
			error.addParam("description", "Authentication required");
			listener.arenaChatConnectionFailedWithError(error);
		}
	}
	
	/**
	 * Closes the connection to the arenaChat server.
	 */
	public void disconnect(){	
		// Only closes the streams and socket. Receiver's next read then fails, and it stops the
		// processor and the ping thread and calls arenaChatConnectionDidClose, so a local
		// disconnect is reported through that callback too.
		closeConnection();
	}	
	
	/**
	 * allowes the local player to receive messages from the specified player
	 * 
	 * @param auid	arena unique identifier
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 */
	public int endIgnoringMessagesFromPlayer(int auid){
		
		// Reply result 0 calls the end-ignoring success callback, 1 the already-set callback, 602
		// the failure callback with "Player not found", and any other value
		// arenaChatRequestDidFail with 500.
		int res = -1;
		
		if(isConnected()){
			BDParams request = new BDParams();
						
			request.put("method", ARENA_CHAT_METHOD_END_IGNORING_MESSAGES_FROM_PLAYER);
			// requested auid
			request.put("auid", Integer.valueOf(auid).toString());
						
			res = sender(request.getAsString());
		}
				
		return res;		
	}

	/**
	 * <p>gets a list of messages from the history in a particular room.</p>
	 * 
	 * <p>The results are received in the callback "arenaChatHistorySuccessfullyReceived(List, String, int)"</p>
	 * @param roomName	-name of the room
	 * @param filter	-filter value
	 * @param ascendingOrder	-TRUE/FALSE for ascending/descending order 
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 * 
	 * @see BDArenaChatConnectorListener#arenaChatHistorySuccessfullyReceived			
	 */
	public int getHistoryForRoom(String roomName,int filter, boolean ascendingOrder){
		
		// The flag goes as "1" or "0" and the filter as a decimal string; the reply echoes
		// "filter" so the callback can pass it back. A reply without "history_array" calls
		// arenaChatHistoryFailedToReceive with 500.
		int res = -1;

		if(isConnected()){
			
			String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());

			BDParams request = new BDParams();
						
			request.put("method", ARENA_CHAT_METHOD_GET_HISTORY_FOR_ROOM);
			
			// sorting order
			request.put("asc", ascendingOrder ? "1":"0");
			
			// filter value
			request.put("filter", Integer.valueOf(filter).toString());

			// encoded room name
			request.put("room_name", encodedRoomName);
						
			res = sender(request.getAsString());
		}	
		
		return res;
	}
	
	
	
	protected String getHost(){
		return this.host;
	}
	
	/**
	 * gets a list of players that are ignored by the local player
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 */
	public int getIgnoredPlayersList(){
	
		// Reply result -1 gives arenaChatRequestDidFail with 500; any other result is followed by
		// reading the "players" array into the ignored players list.
		int res = -1;
		
		if(isConnected()){
			
			BDParams request = new BDParams();
			
			request.put("method", ARENA_CHAT_METHOD_GET_IGNORED_PLAYERS_LIST);
						
			res = sender(request.getAsString());
		}	
			
		return res;
	}
	
	/**
	 * gets the number of players connected globaly (to all existent rooms)
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 */
	public int getNumberOfPlayersGlobal(){
	
		// The reply's "number_of_players" reaches arenaChatNumberOfPlayersGlobal.
		int res = -1;
		
		if(isConnected()){
			
			BDParams request = new BDParams();
			
			request.put("method", ARENA_CHAT_METHOD_GET_NUMBER_OF_PLAYERS_GLOBAL);
						
			res = sender(request.getAsString());
		}	
			
		return res;
	}
	
	/**
	 * gets the number of players connected to a particular room
	 * @param roomName	-name of the room
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 */
	public int getNumberOfPlayersInRoom(String roomName){
	
		// The reply echoes the Base64 room name, which is decoded before
		// arenaChatNumberOfPlayersInRoom is called.
		int res = -1;
		
		if(isConnected()){
			
			String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());

			BDParams request = new BDParams();
			
			request.put("method", ARENA_CHAT_METHOD_GET_NUMBER_OF_PLAYERS_IN_ROOM);
			request.put("room_name", encodedRoomName);
						
			res = sender(request.getAsString());
		}	
			
		return res;
	}
	
	/**
	 * gets the list of players connected to a particular room
	 * @param roomName	-name of the room
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 */
	public int getPlayersListForRoom(String roomName){
	
		// Every entry of the reply's "players_array" is built through BDArenaPlayerData.initWith64
		// before arenaChatPlayersListReceivedForRoom is called.
		int res = -1;
		
		if(isConnected()){
			
			String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());

			BDParams request = new BDParams();
			
			request.put("method", ARENA_CHAT_METHOD_GET_PLAYERS_LIST_FOR_ROOM);
			
			// encoded room name
			request.put("room_name", encodedRoomName);	
						
			res = sender(request.getAsString());
		}	
			
		return res;
	}
		
	/**
	 * returns the port of the arena chat server
	 * @return the port
	 */
	protected int getPort(){
		return this.port;
	}
	
	/**
	 * <p>gets a list of private messages from the history associated with a particular player. On success the result
	 * is received in the callback "arenaChatHistoryPrivateSuccessfullyReceived(List, int, int)", otherwise
	 * "arenaChatHistoryPrivateFailedToReceive(int, BDArenaError)" is called.</p>
	 * 
	 * @param targetAuid	-Arena UID of the player
	 * @param filter	-filter value
	 * @param ascendingOrder	-TRUE/FALSE for ascending/descending order 
									   	
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 */
	public int getPrivateHistoryForPlayer(int targetAuid,int filter, boolean ascendingOrder){
		
		// Unlike the room version, the reply carries a "result" as well; the history array is read
		// only when it is present and result is 0, otherwise
		// arenaChatHistoryPrivateFailedToReceive receives 500.
		int res = -1;
		
		if(isConnected()){

			BDParams request = new BDParams();
						
			request.put("method", ARENA_CHAT_METHOD_GET_PRIVATE_HISTORY_FOR_PLAYER);
			
			// sorting order
			request.put("asc", ascendingOrder ? "1":"0");
			
			// filter value
			request.put("filter", Integer.valueOf(filter).toString());

			// receiver arena UID
			request.put("target_auid", Integer.valueOf(targetAuid).toString());						
			
			res = sender(request.getAsString());				
		}
		
		return res;
	}
	
	/**
	 * gets the restriction mask of a particular player in a room.
	 * 
	 * @param auid		-arena unique identifier of the player
	 * @param roomName	-name of the room
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 * @see BDArenaChatConnectorListener#arenaChatRestrictionMaskReceivedForPlayer
	 */
	public int getRestrictionMaskForPlayer(int auid, String roomName){
		
		// The reply's "restriction_mask", "auid" and decoded room name go to
		// arenaChatRestrictionMaskReceivedForPlayer.
		int res = -1;
		
		if(isConnected()){

			String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());
			BDParams request = new BDParams();
						
			request.put("method", ARENA_CHAT_METHOD_GET_RESTRICTION_MASK_FOR_PLAYER);
			request.put("auid", Integer.valueOf(auid).toString());
			request.put("room_name", encodedRoomName);
						
			res = sender(request.getAsString());
		}	
		
		return res;
	}
	
	/**
	 * gets the restrictions for all the rooms
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 */
	public int getRestrictionsForRoomsGlobal(){
		
		// The reply's "rooms" object is keyed by Base64 room name; the names are decoded into a
		// TreeMap, so the listener sees rooms sorted by decoded name.
		int res = -1;
		
		if(isConnected()){
			BDParams request = new BDParams();
			
			request.put("method", ARENA_CHAT_METHOD_GET_RESTRICTIONS_FOR_ROOMS_GLOBAL);
						
			res = sender(request.getAsString());
		}	
		
		return res;
	}
		
	
	/**
	 * Gets a list of rooms to which a particular player with the specified Auid is connected
	 * the request can only be made if connected
	 * @param auid	 Arena UID of the player	 
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 */
	public int getRoomsForPlayerWithAuid(int auid){
	
		// The reply lists room names as plain strings that are not Base64-decoded, and each
		// resulting room gets -1 players and an empty param.
		int res = -1;
		
		if(isConnected()){
			
			BDParams request = new BDParams();
			
			request.put("method", ARENA_CHAT_METHOD_GET_ROOMS_FOR_PLAYER);
			request.put("auid",Integer.valueOf(auid).toString());
						
			res = sender(request.getAsString());
		}	
		
		return res;
	}
	
	/**
	 * gets the list of all the rooms.
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 */
	public int getRoomsList(){
		
		// Each room in the reply is decoded through BDParams.decodeFromJSonObject, and its player
		// count is parsed from a string.
		int res = -1;
		
		if(isConnected()){
			BDParams request = new BDParams();
			
			request.put("method", ARENA_CHAT_METHOD_GET_ROOMS_LIST);
						
			res = sender(request.getAsString());
		}	
			
		return res;		
	}
	
	/**
	 * Gets the status of a player with a specified arena unique id
	 * @param auid	 Arena UID of the player	 
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 */
	public int getStatusForPlayerWithAuid(int auid){
	
		// The reply's "auid" and "status" are passed unchanged to
		// arenaChatStatusReceivedForPlayerWithAuid.
		int res = -1;
		
		if(isConnected()){
			
			BDParams request = new BDParams();
			
			request.put("method", ARENA_CHAT_METHOD_GET_STATUS_FOR_PLAYER);
			request.put("auid", Integer.valueOf(auid).toString());
						
			res = sender(request.getAsString());
		}	
			
		return res;
	}
	
	/**
	 * returns true if there is an open connection with the arena server
	 * @return
	 * 		<ul>
	 * 		<li><b>true</b>-> connected</li>
	 * 		<li><b>false</b>-> disconnected</li>
	 * 		</ul>
	 * 			 
	 */
	public boolean isConnected(){
		// True from the TCP connect inside connectStart, which is before authentication, until
		// closeConnection nulls the socket.
		return socket != null;		
	}
	
	/**
	 * join a room.
	 * @param roomName				-Name of the room to be joined
	 * @param returnPlayersList		-TRUE if you want to receive the list of players connected to the room in the callback "arenaChatRoomJoined(String,int,List)"
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 * @see BDArenaChatConnectorListener#arenaChatRoomJoined
	 */
	public int joinRoom(String roomName,boolean returnPlayersList){
		
		// The reply is handled in MessageProcessor. An "error" field of -1 gives 607 and any other
		// value gives 500; otherwise already_registered 1 gives arenaChatRoomAlreadyJoined, and
		// anything else calls both arenaChatRoomJoined overloads.
		int res = -1;
		
		if(isConnected()){
			
			String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());
			
			BDParams request = new BDParams();
						
			request.put("method", ARENA_CHAT_METHOD_JOIN_ROOM);
			
			// encoded room name
			request.put("room_name", encodedRoomName);
			
			// set value of this parameter to 1 if you want to receive the list of players connected to the room
			request.put("return_players_list", returnPlayersList?"1":"0");
						
			res = sender(request.getAsString());
		}	
		
		return res;		
	}
	
	/**
	 * leave a room.
	 * @param roomName				-Name of the room to be left
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 * @see BDArenaChatConnectorListener#arenaChatRoomLeft
	 */
	public int leaveRoom(String roomName){
	
		// Reply result "1" calls arenaChatRoomLeft, "0" gives 601, "-1" gives 600, and any other
		// value is dropped without a callback.
		int res = -1;
		
		if(isConnected()){
			
			String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());
			
			BDParams request = new BDParams();
						
			request.put("method", ARENA_CHAT_METHOD_LEAVE_ROOM);
			
			// encoded room name
			request.put("room_name", encodedRoomName);
						
			res = sender(request.getAsString());
		}	
			
		return res;
	}
	
	/**
	 * removes a restriction for a particular player in a room.
	 * @param restriction	-Restriction to be removed
	 * @param auid			-Arena UID of the player
	 * @param roomName		-Room name where the player is registered
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 */
	public int removeRestrictionForPlayer(int restriction,int auid,String roomName){
		
		// Same encoding and return values as addRestrictionForPlayer; only the method name
		// differs.
		int res = -1;
		
		if(isConnected()){
			
			String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());
			BDParams params0 = new BDParams();
						
			params0.put("method", ARENA_CHAT_METHOD_REMOVE_RESTRICTION_FOR_PLAYER_IN_ROOM);
			params0.put("auid",Integer.valueOf(auid).toString());
			params0.put("restriction",Integer.valueOf(restriction).toString());
			params0.put("room_name",encodedRoomName);
						
			res = sender(params0.getAsString());					
		}
		
		return res;
	}
		
	/**
	 * sends a chat message to the specified room
	 * @param message	-message to be sent
	 * @param roomName	-name of the room you want to send the message to
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 */
	public int sendMessageInRoom(String message, String roomName){
			
		// Both the room name and the text are Base64-encoded. Reply result "0" is success, "-1"
		// gives 400, "-2" gives 404, "-3" calls the restricted callback, and other values are
		// dropped.
		int res = -1;
		
		if(isConnected()){
			
			String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());
			String encodedMessage = BDBase64.encodeBytes(message.getBytes());
			BDParams request = new BDParams();
						
			request.put("method", ARENA_CHAT_METHOD_SEND_MESSAGE_IN_ROOM);
			
			// encoded room name
			request.put("room_name", encodedRoomName);
			
			// message
			request.put("message", encodedMessage);
						
			res = sender(request.getAsString());
		}	
		
		return res;
	}
	
	
	/**
	 * Sends a private chat message to the player identified by the specified auid.
	 * The result is received in the callback "arenaChatMessageSuccessfullySentToPlayer(int)"
	 * or "arenaChatMessageFailedToSendBecauseLocalPlayerIsIgnoredByPlayerWithAuid(int)" 
	 * @param message	-message to be sent
	 * @param auid		-arena unique identifier of the destination player
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 * @see BDArenaChatConnectorListener#arenaChatMessageSuccessfullySentToPlayer
	 * @see BDArenaChatConnectorListener#arenaChatMessageFailedToSendBecauseLocalPlayerIsIgnoredByPlayerWithAuid
	 */
	public int sendPrivateMessageToPlayer(String message, int auid){
		
		// Here the reply's success value is "1", unlike "0" for room messages; "-1" means the
		// recipient ignores the local player, and any other value gives 404 "Player Not Found".
		int res = -1;
		
		if(isConnected()){
			
			String encodedMessage = BDBase64.encodeBytes(message.getBytes());
			BDParams request = new BDParams();						
			
			request.put("method", ARENA_CHAT_METHOD_SEND_MESSAGE_TO_PLAYER);

			// encoded message text
			request.put("message", encodedMessage);	

			request.put("auid", Integer.valueOf(auid).toString());			
						
			res = sender(request.getAsString());
		}	
		
		return res;
	}
	
	/**
	 * stores the address of the arena chat server
	 * @param host	-IP address of the host
	 */
	protected void setHost(String host){
		// Read only when connect runs, so changing it while connected has no effect until the next
		// connection.
		this.host = host;
	}
	 
	/**
	 * stores the port of the arena chat server
	 * @param port	-IP port of the server
	 */
	protected void setPort(int port){
		// Also the reference value for overload redirects: connectStart gives up with 507 when
		// redirected back to this port.
		this.port = port;
	}
	
	/**
	 * sets the restriction of a particular player in a room.
	 * 
	 * @param restriction	-Restriction to be set
	 * @param auid			-Arena UID of the player
	 * @param roomName		-Room name where the player is registered
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 */
	public int setRestrictionForPlayer(int restriction,int auid,String roomName){
		
		// Same encoding and return values as addRestrictionForPlayer, with the set method name.
		int res = -1;
		
		if(isConnected()){

			String encodedRoomName = BDBase64.encodeBytes(roomName.getBytes());
			BDParams request = new BDParams();
						
			request.put("method", ARENA_CHAT_METHOD_SET_RESTRICTION_FOR_PLAYER_IN_ROOM);
			request.put("auid", Integer.valueOf(auid).toString());
			request.put("restriction", Integer.valueOf(restriction).toString());
			request.put("room_name", encodedRoomName);
						
			res = sender(request.getAsString());
		}	
		
		return res;
	}
	
	/**
	 * avoids to receive messages from a player with a specified arena unique id
	 * 
	 * @param auid	arena unique identifier
	 * @return 	<ul>
	 * 			<li><b>-1</b>-> a failure occurred when sending the message</li>
	 * 			<li><b>0</b>-> message successfully sent</li>
	 * 			</ul>
	 */
	public int startIgnoringMessagesFromPlayer(int auid){
		
		// Reply result 0 is success, 1 means already ignored, 602 calls the failure callback with
		// "Player not found", and any other value gives arenaChatRequestDidFail with 500.
		int res = -1;
		
		if(isConnected()){
			
			BDParams request = new BDParams();
						
			request.put("method", ARENA_CHAT_METHOD_START_IGNORING_MESSAGES_FROM_PLAYER);
			
			// auid of the player you want to start ignoring
			request.put("auid", Integer.valueOf(auid).toString());
						
			res = sender(request.getAsString());
		}	
		
		return res;		
	}

	/**
	 * Takes the oldest queued message, or returns null when the queue is empty, which tells
	 * MessageProcessor to sleep.
	 */
	private String getMessageFromStack(){
		synchronized (messageStack) {
			try{
				if(messageStack.size()>0){
					String message = messageStack.get(0);
					messageStack.remove(0);
					return message;
				}else{
					return null;
				}
			}catch(ArrayIndexOutOfBoundsException e){
				return null;
			}
		}
	}

	/**
	 * Writes the text, then the "\r" separator, then flushes; the flush is what pushes the
	 * buffered line onto the socket. Returns 0 on success, -1 when the connection is absent or the
	 * write throws, and -2 only for a null message.
	 */
	private int sender(String message){
		if(socket!=null & out!=null & message!=null){
			// requests may carry the access token, so only their size is logged
			BDLogger.d(TAG, "request sent -> "+ message.length() +" chars", BDArenaSettings.isEnabledArenaChatConsoleLog());			
			try{
				out.write(message);
				out.write(lineSeparator);
				out.flush();
				return 0;
			}catch(Exception e){
				return -1;
			}
		}
		
		// Callers compare only against -1, so PingSenderThread does not treat a -2 as a send
		// failure.
		if(message==null)
			return -2;
		
		return -1;		
	}


	/**
	 * Called after each successful auth; a Receiver that is still running is kept, so two
	 * receivers never read the same stream.
	 */
	private void startReceivingThread(){
		synchronized (receiverLock) {
			if(receiver==null || receiver.stop){
				receiver = new Receiver();
				receiver.start();
			}
		}
	}
	
	/**
	 * Keeps the connection alive by pinging, and acts as the failure detector on the send side: a
	 * failed ping closes the connection and reports error 500.
	 */
	private class PingSenderThread extends Thread{
		private volatile boolean stop = false;
		
		/**
		 * Only sets the flag; the loop sees it after its current sleep of up to one second.
		 */
		public void cancel(){
			stop = true;
		}
		
		@Override
		public void run() {
		
			 setName("PingSenderThread");
			 BDLogger.d(TAG, "PingSenderThread started", BDArenaSettings.isEnabledArenaChatConsoleLog());
			 
			 while(!stop){
				
				 // While disconnected the thread keeps waking every second without sending
				 // anything, until it is cancelled.
				 if(isConnected()){
					 
					 long now = System.currentTimeMillis();
					 
					 // Worked example: with lastPingTime -1 the difference is huge and a ping goes
					 // out at once. After a ping at time t the checks at t+1000 through t+10000
					 // fail, since the test is strictly greater than 10000, so the next ping comes
					 // at about t+11000.
					 if(now - lastPingTime > pingTimeInterval*1000l){
						 
						 lastPingTime = now;
						 
						 BDParams request = new BDParams();
									
						 request.put("method", ARENA_CHAT_METHOD_PING_COMMAND);
						 
						 if(sender(request.getAsString())==-1){
							 // The disconnect happens before the callback, so the listener already
							 // sees isConnected false when it is notified.
							 disconnect();
							 
							 BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
							 error.addParam("description", "SOCKET error");
							 
							 // Skips the callback when Receiver has already cancelled this thread
							 // and reported the close, so the listener is not told twice.
							 if(!stop){
								 listener.arenaChatConnectionFailedWithError(error);
							 }
						 }
					 }
				 }
				 
				
				 try {
					Thread.sleep(1000);
				 } catch (InterruptedException e) {
					
				 }
			}
			 			
			BDLogger.d(TAG, "PingSenderThread stopped", BDArenaSettings.isEnabledArenaChatConsoleLog());
		}
			
	}
	
	/**
	 * Reads raw chars, reassembles "\r"-terminated frames across reads, decodes each and queues it
	 * for MessageProcessor. A read timeout is ignored, while end of stream or any read error shuts
	 * down the connection, the processor and the ping thread.
	 */
	private class Receiver extends Thread{
		private volatile boolean stop = false;
		
		@Override
		public void run() {
			
			setName("Receiver");
			// Each Receiver starts its own processor, so processorThread always refers to the one
			// paired with the current receiver.
			processorThread = new MessageProcessor();
			processorThread.start();
			
			char[] buffer = new char[512];			
			int length;
			// Holds the part of a frame received before its "\r"; it lives outside the loop so a
			// frame split across reads is joined again.
			String finalData = "";
			String aux;
			
			BDLogger.d(TAG, "Receiver started", BDArenaSettings.isEnabledArenaChatConsoleLog());
			
			while(!stop){
				
				try{
					
				   length = in.read(buffer,0,buffer.length);
				   // End of stream means the server closed the connection. Everything is stopped
				   // before arenaChatConnectionDidClose is called.
				   if(length==-1){
					   BDLogger.d(TAG, "connection closed", BDArenaSettings.isEnabledArenaChatConsoleLog());
					   disconnect();
					   stop = true;
					   processorThread.stop = true;
					   senderThread.cancel();					
					   listener.arenaChatConnectionDidClose();
				   }else{
					   aux = new String(buffer,0,length);
					   int i;
					   	
					  // Worked example: reading "AAAA\rBB" completes and queues frame "AAAA" and
					  // leaves aux "BB"; the next pass finds no "\r" and keeps "BB" in finalData
					  // until a later read supplies the rest of the frame and its "\r".
					  do{
						// search \r in the input buffer				  
						i = aux.indexOf(lineSeparator);
						// A chunk with no separator is only accumulated; nothing is queued until a
						// "\r" arrives.
						if(i==-1){
							finalData += aux;
						}else{
							
							finalData += aux.substring(0, i);
							// filter base64 encoded message; a decoding failure is handled by the outer catches
							finalData = new String(BDBase64.decode(finalData));
							BDLogger.d(TAG, "response received -> "+finalData, BDArenaSettings.isEnabledArenaChatConsoleLog());
							addMessageToStack(finalData);
							finalData = "";
							
							// Drops the consumed frame and its separator. When the chunk ended
							// exactly at "\r", aux becomes empty and the loop ends without adding
							// an empty frame.
							aux = aux.substring(i+1, aux.length());
						}  
					  }while(i!=-1 && aux.length()>0);
				   }
				   
				}catch(SocketTimeoutException e){
					
				}catch (NullPointerException e) {
					// After disconnect() nulls in, in.read throws NullPointerException here, so a
					// local disconnect takes the same shutdown path and callback as a remote
					// close.
					BDLogger.d(TAG, "connection closed", BDArenaSettings.isEnabledArenaChatConsoleLog());
					disconnect();
					stop = true;
					processorThread.stop = true;
					senderThread.cancel();					
					listener.arenaChatConnectionDidClose();
					
		        } catch (IOException e) {
					// Covers a socket closed under a blocking read as well as the other read
					// failures; the shutdown sequence is the same as for end of stream.
					BDLogger.d(TAG, "connection closed", BDArenaSettings.isEnabledArenaChatConsoleLog());
					disconnect();
					stop = true;
					processorThread.stop = true;
					senderThread.cancel();
					listener.arenaChatConnectionDidClose();
				}
				 
				try {
					// The short pause between reads keeps this loop from spinning when reads
					// return at once.
					Thread.sleep(10);
				}catch (InterruptedException e) {
					
				}
			}

			
			BDLogger.d(TAG, "Receiver stopped", BDArenaSettings.isEnabledArenaChatConsoleLog());
		}
		
	}
	
	/**
	 * Consumes messageStack one entry at a time, parses each entry as a JSON object and calls the
	 * listener method matching its "response" value. Malformed or incomplete messages are reported
	 * as arenaChatRequestDidFail with 500 instead of stopping the thread.
	 */
	private class MessageProcessor extends Thread{
		
		/**
		 * Set only by the Receiver when the connection closes; entries still queued at that moment
		 * stay in messageStack for the next processor.
		 */
		private volatile boolean stop = false;
		
		public MessageProcessor(){
			setName("MessageProcessor");
		}
		
		@Override
		public void run(){
		
			BDLogger.d(TAG, "Message Processor started", BDArenaSettings.isEnabledArenaChatConsoleLog());
			
			while(!stop){
				
				String aux = getMessageFromStack();
				if(aux != null){
					
					//parse the message received
					try {
						
						JSONObject parser = new JSONObject(aux);
						
						// get the value of the request method
						String response = parser.getString("response");
												
						// process error response
						if(response.equals("error")){
							// Server-side errors carry their own numeric code and description, and
							// both are passed through unchanged.
							BDArenaError error = new BDArenaError("ArenaErrorDomain",parser.getInt("code"));
							error.addParam("description", parser.getString("description"));
							
							listener.arenaChatRequestDidFail(error);							
							
						}
						// process arena join room response
						else if(response.equals(ARENA_CHAT_METHOD_JOIN_ROOM)){
							
							String roomName64 = parser.getString("room_name");
							// -100 stands for an absent "error" field, which is the success path;
							// any value the server sends, -1 included, is treated as a join
							// failure.
							int error = parser.optInt("error", -100);
							
							String roomName = new String(BDBase64.decode(roomName64));
							
							if(error != -100){
								BDArenaError bdarenaerror;
								if(error == -1){
									bdarenaerror = new BDArenaError("ArenaErrorDomain",607);
									bdarenaerror.addParam("description", "Local player is banned from the room");
								}else{
									bdarenaerror = new BDArenaError("ArenaErrorDomain",500);
									bdarenaerror.addParam("description", "Internal server error");
								}									
								
								listener.arenaChatJoinRoomDidFailWithError(roomName,bdarenaerror);
							}else{							
							
								int isRegistered = parser.getInt("already_registered");
								JSONArray playersList = parser.getJSONArray("players_array");
								// The boolean is turned into 1 or 0 because the listener's
								// five-argument overload takes an int flag.
								int isAdministrator = parser.getBoolean("is_administrator")?1:0;
								int restrictionMask = parser.getInt("restriction_mask");
							
							
								if(isRegistered == 1){
									listener.arenaChatRoomAlreadyJoined(roomName);
								}
								else{							
									int numberOfPlayers = parser.getInt("number_of_players");
									ArrayList<BDArenaPlayerData> playerArray = new ArrayList<BDArenaPlayerData>();
								
									for(int i=0;i<playersList.length();i++){
										playerArray.add(BDArenaPlayerData.initWith64(playersList.getJSONObject(i)));
									}
								
									// Both overloads are called one after the other for a single
									// join, so a listener that implements both receives two
									// callbacks.
									listener.arenaChatRoomJoined(roomName, numberOfPlayers, playerArray);
									listener.arenaChatRoomJoined(roomName, numberOfPlayers, playerArray, isAdministrator, restrictionMask);
								}
							}
						}
						// process leave room response
						else if(response.equals(ARENA_CHAT_METHOD_LEAVE_ROOM)){
							String encodedRoomName = parser.getString("room_name");
							// The result is compared as a string, so a numeric JSON value fails
							// getString and ends in the generic JSON error path instead.
							String result = parser.getString("result");
							String roomName = new String(BDBase64.decode(encodedRoomName));
							
							if(result.equals("1")){																
								listener.arenaChatRoomLeft(roomName);
							}
							else if(result.equals("0")){
								BDArenaError error = new BDArenaError("ArenaErrorDomain",REQUEST_FAIL_ERROR_LOCAL_PLAYER_NOT_IN_ROOM);
								error.addParam("description", "local player not found in room");
								listener.arenaChatRequestDidFail(error);
							}else if(result.equals("-1")){
								BDArenaError error = new BDArenaError("ArenaErrorDomain",REQUEST_FAIL_ERROR_ROOM_DOES_NOT_EXISTS);								
								error.addParam("description", "room does not exists");								
								listener.arenaChatRequestDidFail(error);
							}
						}
						// process get players list for room response
						else if(response.equals(ARENA_CHAT_METHOD_GET_PLAYERS_LIST_FOR_ROOM)){
							
							String roomName64 = parser.getString("room_name");
							JSONArray playerList = parser.getJSONArray("players_array");
							String roomName = new String(BDBase64.decode(roomName64));
							
							ArrayList<BDArenaPlayerData> playerArray = new ArrayList<BDArenaPlayerData>(); 
							// Every player object goes through initWith64 before the list is
							// handed to the listener.
							for(int i=0;i<playerList.length();i++){
								playerArray.add(BDArenaPlayerData.initWith64(playerList.getJSONObject(i)));
							}
							
							listener.arenaChatPlayersListReceivedForRoom(roomName, playerArray);								
						// process send message in room request response
						}else if(response.equals(ARENA_CHAT_METHOD_SEND_MESSAGE_IN_ROOM)){
							String roomName64 = parser.getString("room_name");
							String result = parser.getString("result");
							String roomName = new String(BDBase64.decode(roomName64));
							
							// Result values outside "0" to "-3" are dropped without any callback.
							if(result.equals("0")){																
								listener.arenaChatMessageSuccessfullySentInRoom(roomName);								
							}else if(result.equals("-1")){
								BDArenaError error = new BDArenaError("ArenaErrorDomain",400);								
								error.addParam("description", "Player Not In Room");								
								listener.arenaChatRequestDidFail(error);	
							}else if(result.equals("-2")){
								BDArenaError error = new BDArenaError("ArenaErrorDomain",404);								
								error.addParam("description", "Room Not Found");								
								listener.arenaChatRequestDidFail(error);	
							}else if(result.equals("-3")){
								listener.arenaChatMessageFailedToSendBecauseLocalPlayerIsRestrictedInRoom(roomName);
							}
								
						}
						// process arena send message to player response
						else if(response.equals(ARENA_CHAT_METHOD_SEND_MESSAGE_TO_PLAYER)){
							int auid = parser.getInt("auid");							
							String result = parser.getString("result");
														
							// The auid in the callback is the one echoed by the server, not one
							// kept from the request.
							if(result.equals("-1")){
								listener.arenaChatMessageFailedToSendBecauseLocalPlayerIsIgnoredByPlayerWithAuid(auid);
							}else if(result.equals("1")){								
								listener.arenaChatMessageSuccessfullySentToPlayer(auid);
							}else{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",404);								
								error.addParam("description", "Player Not Found");								
								listener.arenaChatRequestDidFail(error);
							}
		
						}
						// process rooms list response
						else if(response.equals(ARENA_CHAT_METHOD_GET_ROOMS_LIST)){
							
							JSONArray roomsList = parser.getJSONArray("rooms");
							
							ArrayList<BDArenaRoomData> rooms = new ArrayList<BDArenaRoomData>();
							
							for(int i=0;i<roomsList.length();i++){
								// Each room object is first decoded into a BDParams, whose values
								// are read as strings; number_of_players is then parsed into an
								// int.
								BDParams roomDataDecoded = BDParams.decodeFromJSonObject(roomsList.getJSONObject(i));
								BDArenaRoomData room = new BDArenaRoomData();
								room.setName((String)roomDataDecoded.get("room_name"));
								room.setNumberOfPlayers(Integer.parseInt((String)roomDataDecoded.get("number_of_players")));
								room.setParam((String)roomDataDecoded.get("room_param"));
								rooms.add(room);
							}
							listener.arenaChatRoomsListReceived(rooms);
														
						}
						// process the response of rooms associated with a specified player
						else if(response.equals(ARENA_CHAT_METHOD_GET_ROOMS_FOR_PLAYER)){
							int auid = parser.getInt("auid");							
							JSONArray roomsList = parser.getJSONArray("rooms_list");
															
							ArrayList<BDArenaRoomData> rooms = new ArrayList<BDArenaRoomData>();
								
								// Rooms here hold only a name, with -1 players and an empty param,
								// because the reply supplies names alone.
								for(int i=0;i<roomsList.length();i++){
									BDArenaRoomData room = new BDArenaRoomData();
									room.setName(roomsList.getString(i));
									room.setNumberOfPlayers(-1);
									room.setParam("");
									rooms.add(room);
								}
							listener.arenaChatRoomsListReceivedForPlayer(rooms, auid);													
						}
						// process a received message from a room
						else if(response.equals(ARENA_CHAT_METHOD_MESSAGE_RECEIVED_IN_ROOM)){
							String roomName64 = parser.getString("room_name");
							String message64 = parser.getString("message");
							JSONObject senderPlayerData = parser.getJSONObject("sender");
							// Room name and message text are decoded separately, and the sender is
							// built from its own nested object.
							String roomName = new String(BDBase64.decode(roomName64));
							String message = new String(BDBase64.decode(message64));
							BDArenaPlayerData player = BDArenaPlayerData.initWith64(senderPlayerData);
							
							listener.arenaChatNewMessageReceivedInRoomFromPlayer(message, roomName, player);														
						}
						// process a private message from a player
						else if(response.equals(ARENA_CHAT_METHOD_MESSAGE_RECEIVED_FROM_PLAYER)){
							String message64 = parser.getString("message");
							JSONObject senderPlayerData = parser.getJSONObject("sender");														
							// Same decoding as room messages, but no room name is involved.
							String message = new String(BDBase64.decode(message64));
							BDArenaPlayerData player = BDArenaPlayerData.initWith64(senderPlayerData);
							listener.arenaChatNewPrivateMessageReceivedFromPlayer(message, player);							
						}
						// process arena number of players in room response
						else if(response.equals("arena_internal_get_number_of_players_in_room")){
							// The room name is decoded before the count is handed on.
							String roomName64 = parser.getString("room_name");							
							int nrPlayers = parser.getInt("number_of_players");
							
							String roomName = new String(BDBase64.decode(roomName64));
							
							listener.arenaChatNumberOfPlayersInRoom(nrPlayers, roomName);
							
						}
						// process arena player did update profile info inside a room notification
						else if(response.equals("arena_internal_profile_did_update_notification")){
							JSONObject senderPlayerData;
							JSONObject senderPreviousPlayerData;
							// The nested try lets a notification missing either player object be
							// skipped, instead of reaching the outer catch and producing an error
							// callback.
							try{
								senderPlayerData = parser.getJSONObject("sender");	
								senderPreviousPlayerData = parser.getJSONObject("sender_previous_info");	
							}catch (JSONException e) {
								// incomplete notifications are ignored
								continue;
							}
							
							BDArenaPlayerData player = BDArenaPlayerData.initWith64(senderPlayerData);											
							BDArenaPlayerData previousInfo = BDArenaPlayerData.initWith64(senderPreviousPlayerData);
						
							listener.arenaChatNotificationRemotePlayerDidUpdateInfo(player,previousInfo);							
							// The listener is notified first, then the core gets the new player
							// data.
							BDArenaConnectorCore.getInstance().profileDidChangeForPlayer(player);
							
						}
						// process arena local player did login from a different device notification
						else if(response.equals("arena_internal_logged_in_from_different_device")){
							
							// Only the listener is told; this branch does not close the
							// connection.
							listener.arenaChatLocalPlayerDidLoginFromDifferentDevice();												
							
						}
						// process arena number of players global response
						else if(response.equals("arena_internal_get_number_of_players_global")){												
							int nrPlayers = parser.getInt("number_of_players");
							
							listener.arenaChatNumberOfPlayersGlobal(nrPlayers);
						}
						// process notification if a player joined a room
						else if(response.equals("arena_internal_player_joined_room")){
							String roomName64 = parser.getString("room_name");
							JSONObject senderPlayerData = parser.getJSONObject("sender");	
							String roomName = new String(BDBase64.decode(roomName64));
							
							BDArenaPlayerData player = BDArenaPlayerData.initWith64(senderPlayerData);
							
							listener.arenaChatPlayerJoinedRoom(player, roomName);
						}
						// process notification if a player left a room
						else if(response.equals("arena_internal_player_left_room")){
							String roomName64 = parser.getString("room_name");
							JSONObject senderPlayerData = parser.getJSONObject("sender");
							String roomName = new String(BDBase64.decode(roomName64));
							
							BDArenaPlayerData player = BDArenaPlayerData.initWith64(senderPlayerData);
							
							listener.arenaChatPlayerLeftRoom(player, roomName);
						}
						// process arena get status for player
						else if(response.equals("arena_internal_get_status_for_player")){
							
							int auid = parser.getInt("auid");
							int status = parser.getInt("status");
							
							listener.arenaChatStatusReceivedForPlayerWithAuid(auid, status);
						}
						// process arena start ignoring messages from player response
						else if(response.equals("arena_internal_start_ignoring_messages_from_player")){
							
							int auid = parser.getInt("auid");
							int result = parser.getInt("result");
							
							// Result codes: 0 success, 1 already ignoring, 602 player not found
							// through the specific failure callback, anything else the generic 500
							// failure.
							if(result == 0){
								listener.arenaChatStartIgnoringMessageDidSucceedForPlayerWithAuid(auid);
							}else if(result == 1){
								listener.arenaChatStartIgnoringMessageAlreadySetForPlayerWithAuid(auid);
							}else if(result == 602){
								BDArenaError error = new BDArenaError("ArenaErrorDomain",602);
								error.addParam("description", "Player not found");
								listener.arenaChatStartIgnoringMessageFromPlayerWithAuidDidFail(auid, error);
							} else{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatRequestDidFail(error);
							}
						}
						// end ignoring messages from player response
						else if(response.equals("arena_internal_end_ignoring_messages_from_player")){
							int auid = parser.getInt("auid");
							int result = parser.getInt("result");
							
							// Same code mapping as for start ignoring, with the end-ignoring
							// callbacks.
							if(result == 0){
								listener.arenaChatEndIgnoringMessageDidSucceedForPlayerWithAuid(auid);
							}else if(result == 1){
								listener.arenaChatEndIgnoringMessageAlreadySetForPlayerWithAuid(auid);
							}else if(result == 602){
								BDArenaError error = new BDArenaError("ArenaErrorDomain",602);
								error.addParam("description", "Player not found");
								listener.arenaChatEndIgnoringMessageFromPlayerWithAuidDidFail(auid, error);
							}else{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatRequestDidFail(error);
							}								
						}
						// process arena get ignored players list response
						else if(response.equals("arena_internal_get_ignored_players_list")){
							
							int result = parser.getInt("result");
							
							// Any result other than -1, including values the server might add
							// later, is treated as success and the players array is read.
							if(result!=-1){
								JSONArray playerList = parser.getJSONArray("players");
								ArrayList<BDArenaPlayerData> players = new ArrayList<BDArenaPlayerData>();
								for(int i =0;i<playerList.length();i++){
									BDArenaPlayerData player = BDArenaPlayerData.initWith64(playerList.getJSONObject(i));
									players.add(player);
								}
								
								listener.arenaChatIgnoredPlayersListReceived(players);
								
							}else{
								BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatRequestDidFail(error);
							}
						}
						// process arena start/end ignoring message from player notification
						else if(response.equals(ARENA_CHAT_METHOD_NOTIFICATION_REMOTE_PLAYER_START_END_IGNORING_MESSAGES)){
							
							String action = parser.getString("action");
							JSONObject senderPlayerData = parser.getJSONObject("sender");	
							// The sender is the remote player who started or stopped ignoring the
							// local player.
							BDArenaPlayerData player = BDArenaPlayerData.initWith64(senderPlayerData);
							
							if(action.equalsIgnoreCase("start")){
								listener.arenaChatNotificationStartIgnoringMessagesReceivedFromPlayer(player);
							}else if(action.equalsIgnoreCase("stop")){
								listener.arenaChatNotificationEndIgnoringMessagesReceivedFromPlayer(player);
							}
						}
						// process arena restriction updated for player in room response
						else if(response.equals(ARENA_CHAT_METHOD_RESTRICTION_UPDATED_FOR_PLAYER_IN_ROOM)){							
							int auid = parser.getInt("auid");
							int result = parser.getInt("result");
							String roomName64 = parser.getString("room_name");
							int oldRestrictionMask = parser.getInt("old_restriction_mask");
							int newRestrictionMask = parser.getInt("new_restriction_mask");
							
							String roomName = new String(BDBase64.decode(roomName64));
							
							// Mapping: 0 calls the success callback with both masks, 1 the
							// already-set callback with the old mask, and negatives give 605, 603,
							// 604 or 606 with their messages. Any other value gives 500 with
							// "Internal Server Error".
							if(result==0){								
								listener.arenaChatRestrictionMaskSuccessfullyUpdated(oldRestrictionMask,newRestrictionMask,auid,roomName);
							}else if(result==1){																
								listener.arenaChatRestrictionMaskAlreadySet(oldRestrictionMask,auid,roomName);
							}else{
								// Preset so that the final else branch, which sets only the error
								// code, still adds a description.
								String errorDescription = "Internal Server Error";
								BDArenaError error = null;
								if(result==-1){
									error = new BDArenaError("ArenaErrorDomain",605);
									errorDescription = "Local player is an Administrator but doesn't have the permission to set the requested restriction";
								}
								else if(result==-2){
									error = new BDArenaError("ArenaErrorDomain",603);
									errorDescription = "Local player is not in Administrators list";
								}
								else if(result==-3){
									error = new BDArenaError("ArenaErrorDomain",604);
									errorDescription = "Administrators cannot restrict Administrators";
								}else if(result==-4){
									error = new BDArenaError("ArenaErrorDomain",606);
									errorDescription = "Local player is an Administrator but doesn't have the permissions needed to unset all restrictionss";
								}else{
									error = new BDArenaError("ArenaErrorDomain",500);
								}
								
								error.addParam("description", errorDescription);
								
								listener.arenaChatRestrictionMaskDidFailWithError(oldRestrictionMask, auid, roomName, error);
							}
							
						}
						// process arena restriction update notification received for local player in room
						else if(response.equals(ARENA_CHAT_METHOD_NOTIFICATION_RESTRICTION_UPDATED_FOR_LOCAL_PLAYER_IN_ROOM)){
										
							JSONObject senderPlayerData = parser.getJSONObject("sender");	
							String roomName64 = parser.getString("room_name");
							int oldRestrictionMask = parser.getInt("old_restriction_mask");
							int newRestrictionMask = parser.getInt("new_restriction_mask");
							
							// The sender object here is the administrator who changed the local
							// player's mask.
							BDArenaPlayerData administrator = BDArenaPlayerData.initWith64(senderPlayerData);
							
							String roomName = new String(BDBase64.decode(roomName64));
							
							listener.arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForLocalPlayer(oldRestrictionMask, newRestrictionMask, roomName, administrator);
						
						}
						// process arena restriction update notification for player in room
						else if(response.equals(ARENA_CHAT_METHOD_NOTIFICATION_RESTRICTION_UPDATED_FOR_PLAYER_IN_ROOM)){
							
							// This notification names both the acting administrator and the
							// affected player, unlike the local-player variant, which has only the
							// sender.
							JSONObject administratorData = parser.getJSONObject("administrator");
							JSONObject playerData = parser.getJSONObject("target_player");
							String roomName64 = parser.getString("room_name");
							int oldRestrictionMask = parser.getInt("old_restriction_mask");
							int newRestrictionMask = parser.getInt("new_restriction_mask");
							
							BDArenaPlayerData administrator = BDArenaPlayerData.initWith64(administratorData);
							BDArenaPlayerData player = BDArenaPlayerData.initWith64(playerData);
							
							String roomName = new String(BDBase64.decode(roomName64));
							
							listener.arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForPlayer(oldRestrictionMask, newRestrictionMask, player, roomName, administrator);
							
						}	
						// process arena restriction mask for player in room response
						else if(response.equals(ARENA_CHAT_METHOD_GET_RESTRICTION_MASK_FOR_PLAYER)){
							
							int auid = parser.getInt("auid");							
							String roomName64 = parser.getString("room_name");								
							// The mask is passed to the listener as the server sent it, without
							// being interpreted.
							int restriction = parser.getInt("restriction_mask");
							String roomName = new String(BDBase64.decode(roomName64));
							
							listener.arenaChatRestrictionMaskReceivedForPlayer(restriction, auid, roomName);
							
						}// process arena get restrictions for rooms global response
						else if(response.equals(ARENA_CHAT_METHOD_GET_RESTRICTIONS_FOR_ROOMS_GLOBAL)){
							JSONObject roomsData = parser.getJSONObject("rooms");
							// rooms
							TreeMap<String, ArrayList<BDArenaPlayerData>> rooms = new TreeMap<String, ArrayList<BDArenaPlayerData>>();
							
							// Keys are the encoded room names, and each one is also used to look
							// up that room's player array.
							Iterator<String> i = roomsData.keys();
							while(i.hasNext()){
								String encodedRoomName = i.next();
								String roomName = new String(BDBase64.decode(encodedRoomName));
								
								JSONArray playersData = roomsData.getJSONArray(encodedRoomName);
								
								ArrayList<BDArenaPlayerData> players = new ArrayList<BDArenaPlayerData>();
								
								for(int j = 0;j<playersData.length();j++){
									BDArenaPlayerData player = BDArenaPlayerData.initWith64(playersData.getJSONObject(j));
									players.add(player);
								}
								
								rooms.put(roomName, players);
							}
							
							listener.arenaChatRestrictionsReceivedForRoomsGlobal(rooms);															
						}// process get history for room response
						else if(response.equals(ARENA_CHAT_METHOD_GET_HISTORY_FOR_ROOM)){
							String roomName64 = parser.getString("room_name");							
							int filterValue = parser.getInt("filter");							
							// optJSONArray returns null when the array is absent or not an array,
							// which is turned into a failure callback instead of a JSON exception.
							JSONArray historyArray = parser.optJSONArray("history_array");
							String roomName = new String(BDBase64.decode(roomName64));
							
							if(historyArray == null){
								BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatHistoryFailedToReceive(roomName,error);
							}else{
							
								ArrayList<BDArenaChatHistoryItemData> history = new ArrayList<BDArenaChatHistoryItemData>();
								for(int i=0;i<historyArray.length();i++){
									JSONObject historyItem = historyArray.getJSONObject(i);
									
									JSONObject playerData = historyItem.getJSONObject("player_data");
									
									BDArenaPlayerData player = BDArenaPlayerData.initWith64(playerData);
									// Each item needs an int "type", a long "timestamp_utc" and a
									// "player_data" object; "data" is optional and is null when
									// missing.
									BDArenaChatHistoryItemData item = new BDArenaChatHistoryItemData(historyItem.getInt("type"),
																							   historyItem.getLong("timestamp_utc"),
																							   player,
																							   historyItem.optJSONObject("data"));
									history.add(item);
								}
								
								listener.arenaChatHistorySuccessfullyReceived(history, roomName, filterValue);							
								
							}
						}// process response for clear history for room request
						else if(response.equals(ARENA_CHAT_METHOD_CLEAR_HISTORY_FOR_ROOM)){
							String roomName64 = parser.getString("room_name");							
							int result = parser.getInt("result");
							String roomName = new String(BDBase64.decode(roomName64));
							
							// Only -1, -2 and -4 use arenaChatHistoryFailedToClear; -3 and any
							// other value go to the generic arenaChatRequestDidFail with 500.
							if(result == 0){
								listener.arenaChatHistorySuccessfullyCleared(roomName);
							}else{
								
								BDArenaError error = null;
								
								if(result == -1){
									error = new BDArenaError("ArenaErrorDomain",605);
									error.addParam("description", "Local player is an Administrator but doesn't have the permission to perform the requested operation");
									listener.arenaChatHistoryFailedToClear(roomName,error);
								}else if(result == -2){
									error = new BDArenaError("ArenaErrorDomain",603);
									error.addParam("description", "Local player is not in Administrators list");
									listener.arenaChatHistoryFailedToClear(roomName,error);
								}
								else if(result == -4){
									error = new BDArenaError("ArenaErrorDomain",606);
									error.addParam("description", "Local player is an Administrator but doesn't have the permissions needed to unset all restrictions");
									listener.arenaChatHistoryFailedToClear(roomName,error);
								}
								else{
									error = new BDArenaError("ArenaErrorDomain",500);
									error.addParam("description", "Internal Server Error");
									listener.arenaChatRequestDidFail(error);
								}
							}
							
						}
						// process response for get private history for player request
						else if(response.equals(ARENA_CHAT_METHOD_GET_PRIVATE_HISTORY_FOR_PLAYER)){
							// All three fields are read before the array check, so a reply missing
							// any of them ends in the JSON error path.
							int auid = parser.getInt("target_auid");							
							int filterValue = parser.getInt("filter");											
							int result = parser.getInt("result");
							
							JSONArray historyArray = parser.optJSONArray("history_array");	
							if(historyArray == null){
								BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
								error.addParam("description", "Internal Server Error");
								listener.arenaChatHistoryPrivateFailedToReceive(auid,error);
							}else{
								if(result == 0){
									
									ArrayList<BDArenaChatHistoryItemData> history = new ArrayList<BDArenaChatHistoryItemData>();
									for(int i=0;i<historyArray.length();i++){
										JSONObject historyItem = historyArray.getJSONObject(i);
										
										JSONObject playerData = historyItem.getJSONObject("player_data");
										
										BDArenaPlayerData player = BDArenaPlayerData.initWith64(playerData);
										BDArenaChatHistoryItemData item = new BDArenaChatHistoryItemData(historyItem.getInt("type"),
																								   historyItem.getLong("timestamp_utc"),
																								   player,
																								   historyItem.optJSONObject("data"));
										history.add(item);
										
									}
									
									listener.arenaChatHistoryPrivateSuccessfullyReceived(history, auid, filterValue);
								
								}else{
									
									BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
									error.addParam("description", "Internal Server Error");
									listener.arenaChatHistoryPrivateFailedToReceive(auid,error);
								}
							}

						}// process response for clear private history for player request
						else if(response.equals(ARENA_CHAT_METHOD_CLEAR_PRIVATE_HISTORY_FOR_PLAYER)){
							int auid = parser.getInt("target_auid");							
														
							int result = parser.getInt("result");
							
							// -5 goes to the specific clear-failure callback, and every other
							// non-zero result goes to the generic request failure, both with 500.
							if(result == 0){								
								listener.arenaChatHistoryPrivateSuccessfullyCleared(auid);
							}else if(result == -5){								
								
								BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
								error.addParam("description", "Internal Server Error");
								
								listener.arenaChatHistoryPrivateFailedToClear(auid,error);
								
							}else{								
								
								BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
								error.addParam("description", "Internal Server Error");
								
								listener.arenaChatRequestDidFail(error);
							}
						}
						else if(response.equals("arena_internal_profile_did_update_local_player_info")){
							
							// Only the administrator flag comes from the message; the player data
							// passed on is the core's cached local player.
							boolean isAdministrator = parser.getBoolean("is_administrator");
							int flag =isAdministrator?1:0;
							BDArenaPlayerData myData = BDArenaConnectorCore.getInstance().getLocalPlayerData();
							
							listener.arenaChatNotificationLocalPlayerDidUpdateInfoAndAdministrationRoleStatus(myData, flag);
						}
						else{
							// Unrecognised responses, such as ping echoes, are skipped without any
							// callback, and the loop moves straight to the next queued message.
							continue;
						}
						
					} catch (JSONException e) {							
						
						// Any missing field or value of the wrong type in any branch ends here;
						// the raw message is logged and the listener gets a generic 500.
						BDLogger.d(TAG, "Message Processor: error to decode message -> "+aux , BDArenaSettings.isEnabledArenaChatConsoleLog());
						
						BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
						error.addParam("description", "Internal Server Error");
						listener.arenaChatRequestDidFail(error);
					} catch (IOException e) {
						
						// A checked IOException raised while decoding within a branch is reported
						// in the same way as a JSON error.
						BDLogger.d(TAG, "Message Processor: error to decode message -> "+aux , BDArenaSettings.isEnabledArenaChatConsoleLog());
						
						BDArenaError error = new BDArenaError("ArenaErrorDomain",500);
						error.addParam("description", "Internal Server Error");
						listener.arenaChatRequestDidFail(error);
					}
					
				}else{
					try {
						// The 250 ms idle sleep bounds how long a newly queued message can wait
						// before it is processed.
						Thread.sleep(250);
					} catch (InterruptedException e) {	
						
					}
				}
	
			}
			BDLogger.d(TAG, "Message Processor stopped", BDArenaSettings.isEnabledArenaChatConsoleLog());
		}
		
	}
	
	/**
	 * Runs connectStart on its own thread, because the socket connect and the handshake reads
	 * block for up to the 30 s timeout.
	 */
	private class DoConnectionThread extends Thread{
		@Override
		public void run() {
			connectStart();
		}
		
	}

}
