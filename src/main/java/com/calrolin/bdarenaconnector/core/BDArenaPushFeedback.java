/*
 * Reports that a push notification was opened to the push daemon over a plain socket, at most once
 * successfully per identifier. feedbackServicePushOpened checks SharedPreferences for the
 * identifier, builds a save_feedback request and starts PerformSendEventInBackground. That worker
 * calls connectToDaemon up to four times and marks the identifier as sent when error_code is 0.
 * connectToDaemon expects a fixed greeting, follows a port redirect when the server is overloaded,
 * sends the JSON request through sender and returns the Base64-decoded reply. Messages in both
 * directions end with a carriage return.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BDArenaPushFeedback sends feedback events about received push notifications to the remote server.
 */
public class BDArenaPushFeedback {
	
	private final static String TAG = "BDArenaPushFeedback";
	
	/**
	 * Ends each outgoing request and marks where an incoming reply stops; any characters after it
	 * in the same read are dropped.
	 */
	private static final String lineSeparator = "\r";
	
	/**
	 * Accepts null for any argument and ignores IOException, so callers use it on every exit path,
	 * even after an earlier close.
	 */
	private static void closeConnection(Socket arenaSocket, BufferedWriter socketWriter, BufferedReader socketReader) {
		try {
			if (socketWriter != null)
				socketWriter.close();
			if (socketReader != null)
				socketReader.close();
			if (arenaSocket != null)
				arenaSocket.close();
		} catch (IOException e) {}
	}
	
	/**
	 * Connects to the Arena push daemon and sends the given request.
	 * @param params Request for the push daemon.
	 * @return Server response.
	 */
	private static String connectToDaemon(BDParams params) {
		// Returns null on every failure: connect error, closed stream, unexpected greeting, failed
		// send, timeout, or a stream that ends before the reply's separator.
		Socket arenaSocket = null;
		BufferedReader socketReader = null;
		BufferedWriter socketWriter = null;
		
		String host = BDArenaSettings.getArenaPushHost();
		int port = BDArenaSettings.getArenaPushPort();
		// oldPort is never updated, so the loop repeats only while the redirect port differs from
		// the configured one. Example: configured 4030, greeting "server overloaded, retry
		// connecting on port:4031\n" sets port to 4031 and the loop reconnects there; a redirect
		// naming 4030 itself ends the loop and returns null.
		int oldPort = port;
		
	    do {
			try {
				/* set socket parameters and buffers */
				arenaSocket = new Socket(host, port);
				// Each blocking read waits at most 60 seconds, then throws SocketTimeoutException,
				// which returns null.
				arenaSocket.setSoTimeout(60000);
				socketWriter = new BufferedWriter(new OutputStreamWriter(arenaSocket.getOutputStream()));
				socketReader = new BufferedReader(new InputStreamReader(arenaSocket.getInputStream()));
			} catch (IOException e) {
				return null;
			} catch (NullPointerException e) {
				return null;
			}
			
			/* connection with daemon */
			try {
				char[] buffer = new char[1024];
				// The greeting must arrive whole in this first read of up to 1024 characters,
				// because it is compared exactly.
				int bytesRead = socketReader.read(buffer, 0, buffer.length);
				String received;
				
				/* no receive packet, end the connection */
				if (bytesRead == -1) {
					closeConnection(arenaSocket, socketWriter, socketReader);
					return null;
				}
				
				received = new String(buffer, 0, bytesRead);
				if (received.equals("welcome to arenapush\n")) {
					BDLogger.d(TAG, "response received -> " + received, 
							BDArenaSettings.isEnabledArenaChatConsoleLog());
					/* send request */
					try {
						if (sender(params.getJSONObject().toString(), arenaSocket, socketWriter) == -1) {
							closeConnection(arenaSocket, socketWriter, socketReader);
							return null;
						}
					} catch (JSONException e) {
						closeConnection(arenaSocket, socketWriter, socketReader);
						return null;
					}
					
					/* read response */
					bytesRead = 0;
					buffer = new char[512];
					String receivedBuffer = "";
					String response = "";
					do {
						bytesRead = socketReader.read(buffer, 0, buffer.length);
						if (bytesRead > 0) {
							receivedBuffer = new String(buffer, 0, bytesRead);
							Log.d(TAG, "rec: " + receivedBuffer);
							int packetLength = receivedBuffer.indexOf(lineSeparator);
							if (packetLength != -1) {
								response += receivedBuffer.substring(0, packetLength);
								break;
							} else {
								response += receivedBuffer;
							}
						}
					} while (bytesRead > 0);
					
					/* no receive packet, end the connection */
					if (bytesRead == -1) {
						closeConnection(arenaSocket, socketWriter, socketReader);
						return null;
					}
	
					closeConnection(arenaSocket, socketWriter, socketReader);
					// The reply body is Base64 text, decoded to a string with the platform default
					// charset.
					received = new String(BDBase64.decode(response));
					BDLogger.d(TAG, "response received -> " + received, 
							BDArenaSettings.isEnabledArenaChatConsoleLog());
					return received;
				} else {
					if (received
							.startsWith("server overloaded, retry connecting on port:")) {
						try {
							// trim drops the trailing newline so only the digits remain for
							// Integer.valueOf; a non-numeric port makes the method return null.
							port = Integer.valueOf(received.trim()
									.substring(
											"server overloaded, retry connecting on port:"
													.length()));
							closeConnection(arenaSocket, socketWriter,
									socketReader);
						} catch (NumberFormatException e) {
							closeConnection(arenaSocket, socketWriter,
									socketReader);
							return null;
						}
					} else {
						closeConnection(arenaSocket, socketWriter,
								socketReader);
						return null;
					}
				}
			} catch (SocketTimeoutException e) {
				closeConnection(arenaSocket, socketWriter, socketReader);
				return null;
			} catch (IOException e) {
				closeConnection(arenaSocket, socketWriter, socketReader);
				return null;
			}
	    } while (oldPort != port);
	    
	    closeConnection(arenaSocket, socketWriter, socketReader);
	    return null;
	}
	
	/**
	 * It can be useful for track the statistics related to the push notification, the method tells to Arena that
	 * the push notification with the given id has been opened by the player
	 * 
	 * @param	context			The calling Context.
	 * @param 	identifier		The identifier of the received push notification
	 */
	protected static void feedbackServicePushOpened(Context context, String identifier) {
		
		// The preference key is the notification identifier. It becomes true only after the server
		// accepts the feedback, so until then repeated calls send the feedback again.
		SharedPreferences prefs = context.getSharedPreferences("BDArenaPushFeedback", Context.MODE_PRIVATE);
		boolean exists = prefs.getBoolean(identifier, false);
		if (exists == true)
			return;
		
		BDParams send_event_params = new BDParams();
		send_event_params.put("identifier", identifier);
		send_event_params.put("app_state", "0");
		// Seconds since the epoch, as a decimal string.
		send_event_params.put("timestamp", ((Long)(System.currentTimeMillis()/1000)).toString());
		send_event_params.put("udid", BDUtils.getUniqueDeviceIdentifier());
		
		BDParams params = new BDParams();
		params.put("method", "save_feedback");
		params.put("params", send_event_params);
		// The constructor starts the thread itself, so no separate start call is needed.
		new PerformSendEventInBackground(params, prefs);
	}
	
	/**
	 * Send request to Arena server through socket.
	 * @param request Request for Arena server.
	 * @param arenaSocket Socket for connection to Arena server.
	 * @param socketWriter BufferedWriter for writing to arenaSocket.
	 * @return 0 is successful, else an error happened.
	 */
	private static int sender(String request, Socket arenaSocket, BufferedWriter socketWriter) {		
		// The non-short-circuit | evaluates all three tests. A null request gives -2 ahead of the
		// other checks; a null socket or writer gives -1.
		if (arenaSocket == null | socketWriter == null | request == null) {
			if (request == null) {
				return -2;
			} else {
				return -1;
			}
		} else {
			BDLogger.d(TAG, "request sent -> " + request, 
					BDArenaSettings.isEnabledArenaGateConsoleLog());
			try {
				socketWriter.write(request);
				// The separator tells the daemon the request is complete; flush pushes both out
				// before 0 is returned.
				socketWriter.write(lineSeparator);
				socketWriter.flush();
				return 0;
			} catch (IOException e) {
				return -1;
			}
		}
	}
	
	/**
	 * Makes one attempt per loop with 3-second pauses. count rises on each failed attempt and the
	 * loop stops once it passes 3, giving at most four attempts and three waits. An interruption
	 * during a wait ends the worker at once.
	 */
	private static class PerformSendEventInBackground extends Thread {
		private BDParams params;
		private SharedPreferences prefs;
		
		public PerformSendEventInBackground(BDParams params, SharedPreferences prefs) {
			this.params = params;
			this.prefs = prefs;
			start();
		}

		@Override
		public void run() {
			int count = 0;
			do {
				String response;
				response = connectToDaemon(params);
				if (response == null) {
					try {
						count++;
						if (count > 3) break;
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						break;
					}
				} else {
					int error;
					try {
						JSONObject jsonObject = new JSONObject(response);
						error = Integer.parseInt(jsonObject.getString("error_code"));
						if (error == 0) {
							// Only a zero error_code marks the identifier. commit writes the flag
							// before the thread ends.
							prefs.edit().putBoolean((String) ((BDParams) params.get("params")).get("identifier"), true).commit();
							break;
						} else {
							count++;
							if (count > 3) break;
							Thread.sleep(3000);
						}
					} catch (JSONException e) {
						count++;
						if (count > 3) break;
						try {
							Thread.sleep(3000);
						} catch (InterruptedException ise) {
							break;
						}
					} catch (InterruptedException e) {
						break;
					}
				}
			} while (true);
		}
	}
}
