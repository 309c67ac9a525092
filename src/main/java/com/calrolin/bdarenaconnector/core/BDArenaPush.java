/*
 * Sends push-notification requests for the logged-in local player to a REST backend and reports
 * each outcome through a listener. Each request method first checks the login state held by the
 * BDArenaConnectorCore singleton, builds a parameter map, wraps it with a method name, and hands
 * it to a dedicated thread that starts itself at construction. That thread POSTs the params as
 * Base64-encoded JSON to the base URL plus the method name plus ".php", Base64-decodes the reply,
 * parses it as JSON and branches on its error_code. Registering a device token must succeed first,
 * because it is the only path that sets regID; subscribe, unsubscribe, list and send requests fail
 * with code 900 while regID is null. Local validation failures reach the listener on the caller's
 * thread, while server and network outcomes reach it from the background thread.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;

import com.calrolin.bdarenaconnector.data.BDArenaPushData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds a context and listener for one caller. A new thread is started per request,
 * so several requests on the same instance can run at once and complete in no fixed order.
 */
public class BDArenaPush {
	/**
	 * Used only to read the app version and package name that are sent with requests.
	 */
	private Context context;
	
	/**
	 * Receives every success and failure callback and is never null-checked, so the constructor
	 * must be given a non-null listener.
	 */
	private BDArenaPushListener listener;
	
	/**
	 * Null until setGCMSenderID is called.
	 */
	private String gcmSenderID = null;
	
	/**
	 * The device token the server accepted. It stays null until a register request gets error_code
	 * 0, and while null it blocks every other request with error 900. It is written on the
	 * register thread and read on the caller's thread.
	 */
	private String	regID = null;

	
	/**
	 * Only stores the references; nothing is sent until a request method is called.
	 */
	public BDArenaPush(Context context, BDArenaPushListener listener) {
		this.context = context;

		this.listener = listener;
	}
	
	// The request body is the Base64-encoded JSON of the given params
	private StringEntity createEntity(BDParams bdparams) throws UnsupportedEncodingException, JSONException {
		// Only the inner params map is serialised, not the method/params wrapper, so the method
		// name travels in the URL and not in the body. getBytes uses the platform default charset
		// before encoding.
		JSONObject jobj = bdparams.getJSONObject();
		
		return new StringEntity(BDBase64.encodeBytes(jobj.toString().getBytes()));
	}
	
	/**
	 * Static pass-through that needs no instance or listener, and does no login or regID check
	 * here.
	 */
	public static void feedbackServicePushOpened(Context context, String regIdentifier) {
		BDArenaPushFeedback.feedbackServicePushOpened(context, regIdentifier);
	}
	
	/**
	 * Reads the whole stream line by line and appends a newline after each line, so a one-line
	 * body "abc" comes back as "abc\n". A read error is printed and the text read so far is
	 * returned. The stream is closed in the finally block whether or not reading succeeds.
	 */
	private String stream2String(InputStream is){
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = rd.readLine()) != null) {
			  sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		String result = sb.toString();
		
		return result;
	}
	
	/**
	 * Protected, so only this package or subclasses can change the sender ID.
	 */
	protected void setGCMSenderID(String gcmSenderID ) {
		this.gcmSenderID = gcmSenderID;
	}
	
	public String getGCMSenderID() {
		return gcmSenderID;
	}
	
	/**
	 * Unlike the other requests this does not require regID, because its own success is what sets
	 * regID. If the player is not logged in, it reports 504 to the listener synchronously and
	 * sends nothing.
	 */
	public void registerDeviceToken(String deviceToken) {
		if (BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() == true && BDArenaConnectorCore.getInstance().getAccessToken() != null) {
			//server api params
			BDParams params = new BDParams();
			// The auid is read only after the login check above has passed.
			params.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());
			params.put("device_token", deviceToken);
			params.put("udid", BDUtils.getUniqueDeviceIdentifier());	
			// The system name, version and model are each Base64-encoded here and then encoded
			// again when createEntity encodes the whole body. The server therefore receives these
			// three fields double-encoded, while the other fields are encoded once.
			params.put("device_system_name", BDBase64.encodeBytes(("Android").getBytes()));
			params.put("device_system_version", BDBase64.encodeBytes((Integer.valueOf(BDUtils.getAndroidVersion())).toString().getBytes()));
			params.put("device_model", BDBase64.encodeBytes((BDUtils.getDeviceModel()).getBytes()));
			params.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
			params.put("app_version",  BDUtils.getAppVersion(context));
			params.put("app_identifier", BDUtils.getAppPackageName(context));
			// Version, environment and badge count are fixed literals rather than values read from
			// the device or from settings.
			params.put("sdk_version", "6.0.0");
			params.put("app_environment", "PRODUCTION");
			params.put("current_icon_badge_number", "0");
			
			// The wrapper keeps the method name beside the params. The thread uses "method" to
			// build the URL and sends only "params" as the body.
			BDParams paramsV6 = new BDParams();
			paramsV6.put("method", "register_push_device_token");
			paramsV6.put("params", params);

			// The thread starts inside its constructor. The object is not kept, so the result
			// reaches the caller only through the listener.
			new PerformRegisterDeviceTokenInBackground(paramsV6);
		}
		else {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
			error.addParam("description", "Authentication required");
			
			listener.arenaPushRegisterDeviceTokenDidFail(this, deviceToken, error);
		}
	}
	
	/**
	 * Checks run in a fixed order: login first (504), then regID (900). The request is sent only
	 * when both pass. Either failure calls the listener on the caller's thread before this method
	 * returns.
	 */
	public void subscribeToChannel(String channel) {
		if (BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() == true && BDArenaConnectorCore.getInstance().getAccessToken() != null) {
			if (regID != null) {
				//server api params
				BDParams params = new BDParams();
				params.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());
				params.put("channel_name", channel);	
				// Unlike the register request, the channel requests carry the access token inside
				// the params.
				params.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());			
				params.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
				params.put("app_identifier", BDUtils.getAppPackageName(context));
				params.put("app_environment", "PRODUCTION");
				
				BDParams paramsV6 = new BDParams();
				paramsV6.put("method", "subscribe_to_push_channel");
				paramsV6.put("params", params);
				
				new PerformSubscribeToChannelInBackground(paramsV6);
			}
			else {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 900);
				error.addParam("description", "Push notification module not enabled");
				
				listener.arenaPushSubscriptionToChannelDidFail(this, channel, error);
			}
		}
		else {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
			error.addParam("description", "Authentication required");
			
			listener.arenaPushSubscriptionToChannelDidFail(this, channel, error);
		}
	}
	
	
	/**
	 * Uses the same checks and failure codes as subscribeToChannel, but reports through the
	 * unsubscription callbacks.
	 */
	public void unsubscribeFromChannel(String channel) {
		if (BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() == true && BDArenaConnectorCore.getInstance().getAccessToken() != null) {
			if (regID != null) {
				//server api params
				BDParams params = new BDParams();
				params.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());
				params.put("channel_name", channel);	
				params.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());					
				params.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
				params.put("app_identifier", BDUtils.getAppPackageName(context));
				params.put("app_environment", "PRODUCTION");
				
				BDParams paramsV6 = new BDParams();
				paramsV6.put("method", "unsubscribe_from_push_channel");
				paramsV6.put("params", params);
				
				// unsubscribe to channels in BG
				new PerformUnsubscribeToChannelInBackground(paramsV6);
			}
			else {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 900);
				error.addParam("description", "Push notification module not enabled");
				
				listener.arenaPushUnsubscriptionFromChannelDidFail(this, channel, error);
			}
		}
		else {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
			error.addParam("description", "Authentication required");
			
			listener.arenaPushUnsubscriptionFromChannelDidFail(this, channel, error);
		}
	}
	
	
	/**
	 * Sends no channel. The "channels" array in the reply becomes the list passed to the success
	 * callback.
	 */
	public void getSubscriptions() {
		if (BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() == true && BDArenaConnectorCore.getInstance().getAccessToken() != null) {
			if (regID != null) {
				//server api params
				BDParams params = new BDParams();
				params.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());
				params.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());			
				params.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
				params.put("app_identifier", BDUtils.getAppPackageName(context));
				params.put("app_environment", "PRODUCTION");
				
				BDParams paramsV6 = new BDParams();
				paramsV6.put("method", "get_push_subscriptions");
				paramsV6.put("params", params);
				
				new PerformGetSubscriptionsInBackground(paramsV6);
			}
			else {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 900);
				error.addParam("description", "Push notification module not enabled");
				
				listener.arenaPushGetSubcriptionsDidFail(this, error);
			}
		}
		else {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
			error.addParam("description", "Authentication required");
			
			listener.arenaPushGetSubcriptionsDidFail(this, error);
		}
	}
	
	
	/**
	 * Validation runs from the outermost check inward: login 504, regID 900, null pushData 901,
	 * badge below -2 902, neither body nor locKey 903, custom params that cannot become JSON 906.
	 * Only the first failing check is reported, and always on the caller's thread. For example,
	 * badge -3 with a body set gives 902, while badge -2 passes.
	 */
	public void sendPushToChannel(BDArenaPushData pushData, String channel) {
		if (BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() == true && BDArenaConnectorCore.getInstance().getAccessToken() != null) {
			if (regID != null) {
				if (pushData != null) {
					// The lower bound is inclusive: -2 is accepted and -3 is rejected. No upper
					// bound is checked here.
					if (pushData.getBadge() >= -2) {
						// A message needs either body text or a localisation key. A push that has
						// only a sound or custom params is rejected with 903.
						if ((pushData.getBody() == null) && (pushData.getLocKey() == null)) {
							BDArenaError error = new BDArenaError("ArenaErrorDomain", 903);
							error.addParam("description", "No message found. Use 'body' or 'locKey' to set the text of the message");
							
							listener.arenaPushSendPushToChannelDidFail(this, pushData.getIdentifier(), channel, error);
						}
						else {
							// An empty string means there are no custom params, which leaves the
							// custom_parameters field out below.
							String customParams;
							try {
								if (pushData.getCustomParams() == null) {
									customParams = "";
								}
								else {
									// getJSONObject can throw JSONException. The catch below maps
									// that to 906 before any request is built or sent.
									customParams = pushData.getCustomParams().getJSONObject().toString();
								}
								
								//server api params
								BDParams params = new BDParams();
								params.put("identifier", pushData.getIdentifier());
								params.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());
								params.put("channel_name", channel);
								params.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());					
								params.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
								params.put("app_identifier", BDUtils.getAppPackageName(context));
								params.put("app_environment", "PRODUCTION");
								// The boolean is sent as 1 or 0.
								params.put("content_available", (pushData.isContentAvailable() ? 1 : 0));
								params.put("badge", pushData.getBadge());
								// body is always put, even when only locKey was set. The optional
								// fields below are added only when they are non-null.
								params.put("body", pushData.getBody());

								if (pushData.getLocArgs() != null) {params.put("loc_args", pushData.getLocArgs());}
								if (pushData.getSound() != null) {params.put("sound", pushData.getSound());}
								if (pushData.getActionLocKey() != null) {params.put("action_loc_key", pushData.getActionLocKey());}
								if (pushData.getLocKey() != null) {params.put("loc_key", pushData.getLocKey());}
								if (pushData.getLaunchImage() != null) {params.put("launch_image", pushData.getLaunchImage());}
								// Custom params are sent as a JSON string inside the params, so
								// the body holds that JSON as a string value rather than as a
								// nested object.
								if (!customParams.isEmpty()) {params.put("custom_parameters", customParams);}
								
								BDParams paramsV6 = new BDParams();
								paramsV6.put("method", "send_push_to_channel");
								paramsV6.put("params", params);
								
								// This shares the send thread with sendPushToPlayer. That thread
								// calls the listener only on failure, so a successful send
								// produces no callback.
								new PerformSendPushInBackground(paramsV6);
							} catch(JSONException e) {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 906);
								error.addParam("description", "Custom parameters must contain only values of type string, number, or array of strings and numbers");
								
								listener.arenaPushSendPushToChannelDidFail(this, pushData.getIdentifier(), channel, error);
							}
						}
					}
					else {
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 902);
						error.addParam("description", "Invalid badge value");
						
						listener.arenaPushSendPushToChannelDidFail(this, pushData.getIdentifier(), channel, error);
					}
				}
				else {
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 901);
					error.addParam("description", "Push data cannot be nil");
					
					listener.arenaPushSendPushToChannelDidFail(this, null, channel, error);
				}
			}
			else {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 900);
				error.addParam("description", "Push notification module not enabled");
				
				// On this branch pushData has not yet been null-checked, so the identifier is read
				// only when pushData is non-null.
				listener.arenaPushSendPushToChannelDidFail(this, pushData != null ? pushData.getIdentifier() : null, channel, error);
			}
		}
		else {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
			error.addParam("description", "Authentication required");
			
			listener.arenaPushSendPushToChannelDidFail(this, pushData != null ? pushData.getIdentifier() : null, channel, error);
		}
	}
	
	
	/**
	 * Follows sendPushToChannel check for check and code for code. It targets one player by auid
	 * and passes destinationAuid to the player callbacks where the other method passes the
	 * channel.
	 */
	public void sendPushToPlayer(BDArenaPushData pushData, int destinationAuid) {
		if (BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() == true && BDArenaConnectorCore.getInstance().getAccessToken() != null) {
			if (regID != null) {
				if (pushData != null) {
					if (pushData.getBadge() >= -2) {
						if ((pushData.getBody() == null) && (pushData.getLocKey() == null)) {
							BDArenaError error = new BDArenaError("ArenaErrorDomain", 903);
							error.addParam("description", "No message found. Use 'body' or 'locKey' to set the text of the message");
							
							listener.arenaPushSendPushToPlayerDidFail(this, pushData.getIdentifier(), destinationAuid, error);
						}
						else {
							String customParams;
							try {
								if (pushData.getCustomParams() == null) {
									customParams = "";
								}
								else {
									customParams = pushData.getCustomParams().getJSONObject().toString();
								}
								
								//server api params
								BDParams params = new BDParams();
								params.put("identifier", pushData.getIdentifier());
								params.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());
								// The send thread's failure path reads this entry back with an
								// Integer cast, so it must stay stored as a boxed int.
								params.put("destination_auid", destinationAuid);
								params.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());					
								params.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
								params.put("app_identifier", BDUtils.getAppPackageName(context));
								params.put("app_environment", "PRODUCTION");
								params.put("content_available", (pushData.isContentAvailable() ? 1 : 0));
								params.put("badge", pushData.getBadge());
								params.put("body", pushData.getBody());
								
								if (pushData.getLocArgs() != null) {params.put("loc_args", pushData.getLocArgs());}
								if (pushData.getSound() != null) {params.put("sound", pushData.getSound());}
								if (pushData.getActionLocKey() != null) {params.put("action_loc_key", pushData.getActionLocKey());}
								if (pushData.getLocKey() != null) {params.put("loc_key", pushData.getLocKey());}
								if (pushData.getLaunchImage() != null) {params.put("launch_image", pushData.getLaunchImage());}
								if (!customParams.isEmpty()) {params.put("custom_parameters", customParams);}
								
								BDParams paramsV6 = new BDParams();
								// The send thread compares this method name to choose between the
								// channel and player failure callbacks.
								paramsV6.put("method", "send_push_to_player");
								paramsV6.put("params", params);
								
								new PerformSendPushInBackground(paramsV6);
							}
							catch(JSONException e) {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", 906);
								error.addParam("description", "Custom parameters must contain only values of type string, number, or array of strings and numbers");
								
								listener.arenaPushSendPushToPlayerDidFail(this, pushData.getIdentifier(), destinationAuid, error);
							}
						}
					}
					else {
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 902);
						error.addParam("description", "Invalid badge value");
						
						listener.arenaPushSendPushToPlayerDidFail(this, pushData.getIdentifier(), destinationAuid, error);
					}
				}
				else {
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 901);
					error.addParam("description", "Push data cannot be nil");
					
					listener.arenaPushSendPushToPlayerDidFail(this, null, destinationAuid, error);
				}
			}
			else {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 900);
				error.addParam("description", "Push notification module not enabled");
				
				listener.arenaPushSendPushToPlayerDidFail(this, pushData != null ? pushData.getIdentifier() : null, destinationAuid, error);
			}
		}
		else {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
			error.addParam("description", "Authentication required");
			
			listener.arenaPushSendPushToPlayerDidFail(this, pushData != null ? pushData.getIdentifier() : null, destinationAuid, error);
		}
	}
	
	
	//server BG threads - BEGIN
	private class PerformRegisterDeviceTokenInBackground extends Thread {
		/**
		 * The thread holds the wrapper map and starts itself in its constructor. run() reports
		 * success and each caught failure through the register callbacks, and always passes the
		 * token that was sent.
		 */
		private BDParams	params;
		
		public PerformRegisterDeviceTokenInBackground(BDParams bdparams) {
			params = bdparams;
			
			// Because start is called here, the thread runs as soon as it is created, and calling
			// start() on it again would throw IllegalThreadStateException.
			this.start();
		}
		
		/**
		 * Errors are handled on two levels. A reply that cannot be parsed gives 500
		 * "JSONException", and a parsed reply without error_code gives 500 "Internal Error". A
		 * non-zero error_code is passed on with the server's description, or "Undefined Error" if
		 * there is none.
		 */
		@Override
		public void run() {
			try {
				HttpEntity entity;
				
				// A JSONException thrown by createEntity is caught by the last outer catch of
				// run().
				entity = createEntity((BDParams) params.get("params"));
			
				// A new client is created for every request, so no client is shared between
				// threads.
				DefaultHttpClient client = new DefaultHttpClient();
	        	
				// For example, method "register_push_device_token" posts to the base URL followed
				// by "register_push_device_token.php".
				HttpPost post = new HttpPost(BDArenaSettings.getArenaRestApiURL() + (String) params.get("method") + ".php");
				
				post.setEntity(entity);
				
				HttpResponse response = client.execute(post);
				entity = response.getEntity();
				if (entity != null) {
					InputStream is = entity.getContent();
					
					String responseString = stream2String(is);
					
					// The reply body is Base64 like the request body. The trailing newline added
					// by stream2String is passed to the decoder as well.
					String decodedResult = new String(BDBase64.decode(responseString));
					JSONObject json;
					
					try {
						json = new JSONObject(decodedResult);
					
						try {
							int errorCode = json.getInt("error_code");
							
							if (errorCode == 0) {
								// regID is set to the token this instance sent, not to a value
								// from the reply, and only when error_code is 0. A failed register
								// leaves any earlier regID unchanged, and a later successful one
								// overwrites it.
								regID = (String) ((BDParams) params.get("params")).get("device_token");

								listener.arenaPushRegisterDeviceDidSucceed(BDArenaPush.this, regID);
							}
							else {
								BDArenaError error = new BDArenaError("ArenaErrorDomain", errorCode);
								error.addParam("description", json.optString("error_description", "Undefined Error"));
								listener.arenaPushRegisterDeviceTokenDidFail(BDArenaPush.this, (String) ((BDParams) params.get("params")).get("device_token"), error);
							}
						}
						catch(JSONException e) {
							BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
							error.addParam("description", "Internal Error");
							
							listener.arenaPushRegisterDeviceTokenDidFail(BDArenaPush.this, (String) ((BDParams) params.get("params")).get("device_token"), error);
						}
					}
					catch(JSONException e) {
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
						error.addParam("description", "JSONException");
						
						listener.arenaPushRegisterDeviceTokenDidFail(BDArenaPush.this, (String) ((BDParams) params.get("params")).get("device_token"), error);
					}
				}
				else {
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
					error.addParam("description", "Internal Error");
					
					listener.arenaPushRegisterDeviceTokenDidFail(BDArenaPush.this, (String) ((BDParams) params.get("params")).get("device_token"), error);
				}
			}
			catch (UnsupportedEncodingException e) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				
				listener.arenaPushRegisterDeviceTokenDidFail(BDArenaPush.this, (String) ((BDParams) params.get("params")).get("device_token"), error);
			}
			catch (ClientProtocolException e) {
				// ClientProtocolException is a subclass of IOException, so it must be caught
				// before IOException; otherwise this catch would be unreachable and fail to
				// compile.
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				
				listener.arenaPushRegisterDeviceTokenDidFail(BDArenaPush.this, (String) ((BDParams) params.get("params")).get("device_token"), error);
			}
			catch (IOException e) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				
				listener.arenaPushRegisterDeviceTokenDidFail(BDArenaPush.this, (String) ((BDParams) params.get("params")).get("device_token"), error);
			}
			catch (JSONException e) {
				// This catches JSONException from createEntity. Replies that fail to parse are
				// already handled by the inner catches.
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				
				listener.arenaPushRegisterDeviceTokenDidFail(BDArenaPush.this, (String) ((BDParams) params.get("params")).get("device_token"), error);
			}
		}
	}
	
	/**
	 * Follows the same request flow as the register thread. The channel name is read once before
	 * the try so every failure path can report it.
	 */
	private class PerformSubscribeToChannelInBackground extends Thread {
		private BDParams	params;
		
		public PerformSubscribeToChannelInBackground(BDParams bdparams) {
			params = bdparams;
			
			this.start();
		}
		
		@Override
		public void run() {
			String channelName = (String) ((BDParams) params.get("params")).get("channel_name");
			
			try {
				HttpEntity entity;
				
				entity = createEntity((BDParams) params.get("params"));
				
				DefaultHttpClient client = new DefaultHttpClient();
	        	
				HttpPost post = new HttpPost(BDArenaSettings.getArenaRestApiURL() + (String) params.get("method") + ".php");
				
				post.setEntity(entity);
				
				HttpResponse response = client.execute(post);
				entity = response.getEntity();
				if (entity != null) {
					InputStream is = entity.getContent();
					
					String responseString = stream2String(is);
					
					String decodedResult = new String(BDBase64.decode(responseString));
					JSONObject json;
					
					try {
						json = new JSONObject(decodedResult);
					
						try {
							int errorCode = json.getInt("error_code");
							
							// already_subscribed is read before error_code is checked, so a reply
							// without it is reported as 500 "Internal Error" even when error_code
							// was non-zero.
							boolean	alreadySubscribed = json.getBoolean("already_subscribed");
							
							if (errorCode == 0) {
								listener.arenaPushSubscriptionToChannelDidSucceed(BDArenaPush.this, channelName, alreadySubscribed);
							}
							else {
								// getString, unlike optString in the register path, throws when
								// the description is missing, which turns the failure into a 500.
								String errorDescription = (String) json.getString("error_description");
								
								BDArenaError error = new BDArenaError("ArenaErrorDomain", errorCode);
								error.addParam("description", errorDescription);
								
								listener.arenaPushSubscriptionToChannelDidFail(BDArenaPush.this, channelName, error);
							}
						}
						catch(JSONException e) {
							BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
							error.addParam("description", "Internal Error");
							
							listener.arenaPushSubscriptionToChannelDidFail(BDArenaPush.this, channelName, error);
						}
					}
					catch(JSONException e) {
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
						error.addParam("description", "JSONException");
						
						listener.arenaPushSubscriptionToChannelDidFail(BDArenaPush.this, channelName, error);
					}
				}
				else {
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
					error.addParam("description", "Internal Error");
					
					listener.arenaPushSubscriptionToChannelDidFail(BDArenaPush.this, channelName, error);
				}
			}
			catch (UnsupportedEncodingException e) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				
				listener.arenaPushSubscriptionToChannelDidFail(BDArenaPush.this, channelName, error);
			}
			catch (ClientProtocolException e) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				
				listener.arenaPushSubscriptionToChannelDidFail(BDArenaPush.this, channelName, error);
			}
			catch (IOException e) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				
				listener.arenaPushSubscriptionToChannelDidFail(BDArenaPush.this, channelName, error);
			}
			catch (JSONException e) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				
				listener.arenaPushSubscriptionToChannelDidFail(BDArenaPush.this, channelName, error);
			}
		}
	}
	
	/**
	 * Follows the same flow as the subscribe thread. Its success flag comes from
	 * auid_found_in_channel and tells whether the player was in the channel.
	 */
	private class PerformUnsubscribeToChannelInBackground extends Thread {
		private BDParams	params;
		
		public PerformUnsubscribeToChannelInBackground(BDParams bdparams) {
			params = bdparams;
			
			this.start();
		}
		
		public void run() {
			String channelName = (String) ((BDParams) params.get("params")).get("channel_name");
			
			try {
				HttpEntity entity;
				
				entity = createEntity((BDParams) params.get("params"));
				
				DefaultHttpClient client = new DefaultHttpClient();
	        	
				HttpPost post = new HttpPost(BDArenaSettings.getArenaRestApiURL() + (String) params.get("method") + ".php");
				
				post.setEntity(entity);
				
				HttpResponse response = client.execute(post);
				entity = response.getEntity();
				if (entity != null) {
					InputStream is = entity.getContent();
					
					String responseString = stream2String(is);
					
					String decodedResult = new String(BDBase64.decode(responseString));
					JSONObject json;
					
					try {
						json = new JSONObject(decodedResult);
					
						try {
							int errorCode = json.getInt("error_code");
							
							// This field is read before the error_code check, so an error reply
							// that lacks it is reported as 500 rather than with the server's code.
							boolean	playerFoundInChannel = json.getBoolean("auid_found_in_channel");
							
							if (errorCode == 0) {
								listener.arenaPushUnsubscriptionFromChannelDidSucceed(BDArenaPush.this, channelName, playerFoundInChannel);
							}
							else {
								String errorDescription = (String) json.getString("error_description");
								
								BDArenaError error = new BDArenaError("ArenaErrorDomain", errorCode);
								error.addParam("description", errorDescription);
								
								listener.arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush.this, channelName, error);
							}
						}
						catch(JSONException e) {
							BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
							error.addParam("description", "Internal Error");
							
							listener.arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush.this, channelName, error);
						}
					}
					catch(JSONException e) {
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
						error.addParam("description", "JSONException");
						
						listener.arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush.this, channelName, error);
					}
				}
				else {
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
					error.addParam("description", "Internal Error");
					
					listener.arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush.this, channelName, error);
				}
			}
			catch (UnsupportedEncodingException e) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				
				listener.arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush.this, channelName, error);
			}
			catch (ClientProtocolException e) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				
				listener.arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush.this, channelName, error);
			}
			catch (IOException e) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				
				listener.arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush.this, channelName, error);
			}
			catch (JSONException e) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				
				listener.arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush.this, channelName, error);
			}
		}
	}
	
	/**
	 * Sends the request and converts the reply's channels array into a list of strings, keeping
	 * the order the server sent.
	 */
	private class PerformGetSubscriptionsInBackground extends Thread {
		private BDParams	params;
		
		public PerformGetSubscriptionsInBackground(BDParams bdparams) {
			params = bdparams;
			
			this.start();
		}
		
		@Override
		public void run() {
			try {
				HttpEntity entity;
				
				entity = createEntity((BDParams) params.get("params"));

				DefaultHttpClient client = new DefaultHttpClient();
	        	
				HttpPost post = new HttpPost(BDArenaSettings.getArenaRestApiURL() + (String) params.get("method") + ".php");
				
				post.setEntity(entity);
				
				HttpResponse response = client.execute(post);
				entity = response.getEntity();
				if (entity != null) {
					InputStream is = entity.getContent();
					
					String responseString = stream2String(is);
					
					String decodedResult = new String(BDBase64.decode(responseString));
					JSONObject json;
					
					try {
						json = new JSONObject(decodedResult);
					
						try {
							int errorCode = json.getInt("error_code");
							
							// channels is required even in error replies. If it is absent, the
							// inner catch reports 500 instead of the server's error_code.
							JSONArray channelsSubscribedJSON = json.getJSONArray("channels");
							
							ArrayList<String> channelsSubscribed = new ArrayList<String>();
							for (int x=0; x<channelsSubscribedJSON.length(); x++) {
								// An empty array gives an empty list, which is still passed to the
								// success callback when error_code is 0.
								channelsSubscribed.add(channelsSubscribedJSON.getString(x));
							}	
							
							if (errorCode == 0) {
								listener.arenaPushGetSubcriptionsDidSucceed(BDArenaPush.this, channelsSubscribed);
							}
							else {
								String errorDescription = (String) json.getString("error_description");
								
								BDArenaError error = new BDArenaError("ArenaErrorDomain", errorCode);
								error.addParam("description", errorDescription);
								
								listener.arenaPushGetSubcriptionsDidFail(BDArenaPush.this, error);
							}
						}
						catch(JSONException e) {
							BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
							error.addParam("description", "Internal Error");
							
							listener.arenaPushGetSubcriptionsDidFail(BDArenaPush.this, error);
						}
					}
					catch(JSONException e) {
						BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
						error.addParam("description", "JSONException");
						
						listener.arenaPushGetSubcriptionsDidFail(BDArenaPush.this, error);
					}
				}
				else {
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
					error.addParam("description", "Internal Error");
					
					listener.arenaPushGetSubcriptionsDidFail(BDArenaPush.this, error);
				}
			}
			catch (UnsupportedEncodingException e) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				
				listener.arenaPushGetSubcriptionsDidFail(BDArenaPush.this, error);
			}
			catch (ClientProtocolException e) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				
				listener.arenaPushGetSubcriptionsDidFail(BDArenaPush.this, error);
			}
			catch (IOException e) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				
				listener.arenaPushGetSubcriptionsDidFail(BDArenaPush.this, error);
			}
			catch (JSONException e) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
				error.addParam("description", "Internal Error");
				
				listener.arenaPushGetSubcriptionsDidFail(BDArenaPush.this, error);
			}
		}
	}
	
	/**
	 * Shared by both send methods. It collects at most one error and calls the listener only when
	 * an error was set, so nothing is reported after a successful send.
	 */
	private class PerformSendPushInBackground extends Thread {
		private BDParams	params;
		
		public PerformSendPushInBackground(BDParams bdparams) {
			params = bdparams;
			
			this.start();
		}
		
		public void run() {
			// Stays null on success. Each failure branch sets it instead of calling the listener,
			// so a single dispatch at the end can choose the correct callback.
			BDArenaError error = null;
			try {
				HttpEntity entity;
				
				entity = createEntity((BDParams) params.get("params"));

				
				DefaultHttpClient client = new DefaultHttpClient();
	        	
				HttpPost post = new HttpPost(BDArenaSettings.getArenaRestApiURL() + (String) params.get("method") + ".php");
				
				post.setEntity(entity);
				
				HttpResponse response = client.execute(post);
				entity = response.getEntity();
				if (entity != null) {
					InputStream is = entity.getContent();
					
					String responseString = stream2String(is);
					
					String decodedResult = new String(BDBase64.decode(responseString));
					JSONObject json;
					
					try {
						json = new JSONObject(decodedResult);
					
						try {
							int errorCode = json.getInt("error_code");
							if (errorCode != 0) {
								error = new BDArenaError("ArenaErrorDomain", errorCode);
								error.addParam("description", json.optString("error_description", "Undefined Error"));
							}
						}
						catch(JSONException e) {
							error = new BDArenaError("ArenaErrorDomain", 500);
							error.addParam("description", "Internal Error");
						}
					}
					catch(JSONException e) {
						error = new BDArenaError("ArenaErrorDomain", 500);
						error.addParam("description", "JSONException");
					}
				}
				else {
					error = new BDArenaError("ArenaErrorDomain", 500);
					error.addParam("description", "Internal Error");
				}
			}
			catch (UnsupportedEncodingException e) {
				// Failures from thrown exceptions get code 500 with no description param, whereas
				// the server and parse failures above carry one.
				error = new BDArenaError("ArenaErrorDomain", 500);
			}
			catch (ClientProtocolException e) {
				error = new BDArenaError("ArenaErrorDomain", 500);
			}
			catch (IOException e) {
				error = new BDArenaError("ArenaErrorDomain", 500);
			}
			catch (JSONException e) {
				error = new BDArenaError("ArenaErrorDomain", 500);
			}
			if (error != null) {
				BDParams pushParams = (BDParams) params.get("params");
				// Any method other than send_push_to_channel is treated as a player send. The
				// identifier and target are read back from the params that were sent.
				if (params.get("method").equals("send_push_to_channel")) {
					listener.arenaPushSendPushToChannelDidFail(BDArenaPush.this, (String) pushParams.get("identifier"), (String) pushParams.get("channel_name"), error);
				}
				else {
					listener.arenaPushSendPushToPlayerDidFail(BDArenaPush.this, (String) pushParams.get("identifier"), (Integer) pushParams.get("destination_auid"), error);
				}
			}
		}
	}
	//server BG threads - END
}
