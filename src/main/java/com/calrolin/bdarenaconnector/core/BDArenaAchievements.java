/*
 * Exchanges achievement data with the arena REST service. loadAchievements and reportAchievement
 * first require an authenticated player with an access token from the core singleton. They then
 * wrap a parameter map with a method name and pass it to a thread subclass that starts itself in
 * its constructor. Each thread posts the parameters as base64-encoded JSON, base64-decodes the
 * reply, parses it and branches on error_code. Results and failures all go to the listener given
 * at construction and are called on that background thread; the useNotificationPanel flag decides
 * whether a fully completed reported achievement also shows a notification.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;

import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDHashing;
import com.calrolin.bdarenaconnector.utils.BDParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDArenaAchievements {
	
	/**
	 * Method names become the endpoint file name, e.g. "load_achievements" gives the REST base URL
	 * followed by "load_achievements.php".
	 */
	private static final String LOADACHIEVEMENTS = "load_achievements";
	private static final Object REPORTACHIEVEMENT = "report_achievement";
	
	/**
	 * Read by a report thread when its response arrives, not when the report is requested.
	 */
	private boolean useNotificationPanel = true;
	
	private BDArenaAchievementsListener listener;
	
	/**
	 * The listener is the single receiver of every success and failure from both operations.
	 */
	protected BDArenaAchievements(Context context, BDArenaAchievementsListener _listener) {
		listener = _listener;
	}
	/**
	 * The JSON text is turned into bytes with the platform default charset and then
	 * base64-encoded, so the POST body is base64 text rather than raw JSON.
	 */
	private StringEntity createEntity(BDParams params) throws UnsupportedEncodingException, JSONException {
		JSONObject obj = params.getJSONObject();
		StringEntity entity = new StringEntity(BDBase64.encodeBytes(obj.toString().getBytes()));
		return entity;
	}
	/**
	 * Appends "\n" after every line, so a body "abc" comes back as "abc\n". On an IOException the
	 * text read so far is returned, and the stream is closed in every case.
	 */
	private String stream2String(InputStream is) {
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line; 
		try {
		 while ((line = rd.readLine()) != null) {
		    sb.append(line + "\n");
		 }
		} catch (IOException e) {
			e.printStackTrace();
		} finally { 		
			try {
				is.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	private class PerformLoadAchievementInBackground extends Thread {

		 private BDParams params;

		 /**
		  * Starting in the constructor means creating the object is the whole call; callers keep
		  * no reference to the thread.
		  */
		 public PerformLoadAchievementInBackground(BDParams p) {
		  params = p;
		  this.start();
		 }

		 public void run() {
			                               
			BDArenaError achievementsError;
			  
			try {
				// The map holds a "method" string and a nested "params" map, as built by
				// loadAchievements.
				StringEntity entity = createEntity((BDParams) params.get("params"));
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(BDArenaSettings.getArenaRestApiURL() + (String)params.get("method") + ".php"); 
		  		  
			    httpPost.setEntity(entity);
			    HttpResponse response = httpClient.execute(httpPost);
			    HttpEntity ents = response.getEntity();
			    
			    if (ents!=null) {				        
			        
			        InputStream in = ents.getContent();
			        String resp = stream2String(in);
			        JSONObject obj = null;
			        // The response is base64 text; the decoded bytes become a String with the
			        // platform default charset.
			        resp = new String(BDBase64.decode(resp));
			        
			        // A reply that does not parse as JSON is reported as code 500 with description
			        // "JSONException", and the thread ends.
			        try {
				         obj = new JSONObject(resp);
					} catch (JSONException e) {
						achievementsError = new BDArenaError("ArenaErrorDomain",500);
						achievementsError.addParam("description", "JSONException"); 
						listener.arenaAchievementsLoadAchievementsDidFailWithError(achievementsError);
						return;
					}
					try {
					       // A missing error_code throws into the catch below (500, "Internal
					       // Error"). A nonzero code is passed through, e.g. {"error_code":7}
					       // without a description becomes code 7 with "Undefined Error".
					       int error_code = obj.getInt("error_code");
					       if(error_code !=0) {
					    	   String error_description;
					    	   try {
								 error_description = (String) obj.getString("error_description");
					    	   } catch (JSONException e) {   
							     error_description = "Undefined Error";
					    	   }
							    if (error_description==null) error_description = "Undefined Error";
							    
							    achievementsError = new BDArenaError("ArenaErrorDomain",error_code);
							    achievementsError.addParam("description", error_description);
							    listener.arenaAchievementsLoadAchievementsDidFailWithError(achievementsError);	
							    
					       }
					       else {
					    	   // Each array element becomes one entry, in server order; an empty
					    	   // array gives an empty list rather than an error.
					    	   JSONArray rankJSONArray = obj.getJSONArray("achievements");
					    	   List<BDArenaAchievementData> results = new ArrayList<BDArenaAchievementData>();
					    	   
					    	   for (int i=0; i < rankJSONArray.length(); i++) {
					    		   results.add(BDArenaAchievementData.initWithParams(rankJSONArray.getJSONObject(i)));
					    	   }

					    	   listener.arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData(results);
					    	   
					       }
						} catch (JSONException e) {
							achievementsError = new BDArenaError("ArenaErrorDomain",500);
							achievementsError.addParam("description", "Internal Error"); 
							listener.arenaAchievementsLoadAchievementsDidFailWithError(achievementsError);
							return;
						}
			    }
			     else {
			    	//CONNECTION ERROR
			    	 achievementsError = new BDArenaError("ArenaErrorDomain",500);
			    	 achievementsError.addParam("description", "Internal Error"); 
			    	 listener.arenaAchievementsLoadAchievementsDidFailWithError(achievementsError); 
			    }
 			       
				
			} catch (UnsupportedEncodingException e) {  
				achievementsError = new BDArenaError("UnsupportedEncodingException",-1);
				achievementsError.addParam("description", e.getMessage()); 
				listener.arenaAchievementsLoadAchievementsDidFailWithError(achievementsError);	
			} catch (ClientProtocolException e) {  
		        //CONNECTION ERROR
			    achievementsError = new BDArenaError("ClientProtocolException",-1);
			    achievementsError.addParam("description", e.getMessage()); 
			    listener.arenaAchievementsLoadAchievementsDidFailWithError(achievementsError);		
			} catch (IOException e) {  
			    //CONNECTION ERROR
				achievementsError = new BDArenaError("IOException",-1);
				achievementsError.addParam("description", e.getMessage()); 
				listener.arenaAchievementsLoadAchievementsDidFailWithError(achievementsError);		
			}  catch (JSONException e) {
				achievementsError = new BDArenaError("JSONException",-1);
				achievementsError.addParam("description", e.getMessage()); 
				listener.arenaAchievementsLoadAchievementsDidFailWithError(achievementsError);			
			}
						  
		 }
	}
	/**
	 * Same request and parsing flow as loading, for one achievement. Every failure here notifies
	 * both failure overloads, first without and then with the achievement ID.
	 */
	private class PerformReportAchievementInBackground extends Thread {

		 private BDParams params;
		 /**
		  * Used only for the failure callbacks; success data comes from the server reply.
		  */
		 private int achievementID;

		 public PerformReportAchievementInBackground(BDParams p, int a) {
		  params = p;
		  achievementID = a;
		  this.start();
		 }

		 public void run() {
			                               
			BDArenaError achievementsError;
			  
			try {
				StringEntity entity = createEntity((BDParams) params.get("params"));
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(BDArenaSettings.getArenaRestApiURL() + (String)params.get("method") + ".php"); 
		  		  
			    httpPost.setEntity(entity);
			    HttpResponse response = httpClient.execute(httpPost);
			    HttpEntity ents = response.getEntity();
			    
			    if (ents!=null) {				        
			        
			        InputStream in = ents.getContent();
			        String resp = stream2String(in);
			        JSONObject obj = null;
			        resp = new String(BDBase64.decode(resp));
			        
			        try {
				         obj = new JSONObject(resp);
					} catch (JSONException e) {
						achievementsError = new BDArenaError("ArenaErrorDomain",500);
						achievementsError.addParam("description", "JSONException"); 
						listener.arenaAchievementsReportAchievementDidFailWithError(achievementsError);
						listener.arenaAchievementsReportAchievementDidFailWithError(achievementsError, achievementID);	
						return;
					}
					try {
					       int error_code = obj.getInt("error_code");
					       if(error_code !=0) {
					    	   String error_description;
					    	   try {
								 error_description = (String) obj.getString("error_description");
					    	   } catch (JSONException e) {   
							     error_description = "Undefined Error";
					    	   }
							    if (error_description==null) error_description = "Undefined Error";
							    
							    achievementsError = new BDArenaError("ArenaErrorDomain",error_code);
							    achievementsError.addParam("description", error_description);
							    listener.arenaAchievementsReportAchievementDidFailWithError(achievementsError);	
							    listener.arenaAchievementsReportAchievementDidFailWithError(achievementsError, achievementID);
					       }
					       else {
					    	   // Example: with the panel enabled, returned data whose percent
					    	   // complete is 100 shows a notification with its title before the
					    	   // success callback; 99.5 shows none.
					    	   BDArenaAchievementData data = BDArenaAchievementData.initWithParams(obj.getJSONObject("achievement"));
					    	   if (useNotificationPanel && data.getPercentComplete() == 100)
					    		   BDArenaConnectorCore.getInstance().showNotificationForAchievements(data.getAchievementTitle());
					    	   listener.arenaAchievementsReportAchievementSuccessfullyCompletedWithData(data);
					    	   
					       }
						} catch (JSONException e) {
							achievementsError = new BDArenaError("ArenaErrorDomain",500);
							achievementsError.addParam("description", "Internal Error"); 
							listener.arenaAchievementsReportAchievementDidFailWithError(achievementsError);
							listener.arenaAchievementsReportAchievementDidFailWithError(achievementsError, achievementID);	
							return;
						}
			    }
			     else {
			    	//CONNECTION ERROR
			    	 achievementsError = new BDArenaError("ArenaErrorDomain",500);
			    	 achievementsError.addParam("description", "Internal Error"); 
			    	 listener.arenaAchievementsReportAchievementDidFailWithError(achievementsError);
			    	 listener.arenaAchievementsReportAchievementDidFailWithError(achievementsError, achievementID); 
			    }
 			       
				
			} catch (UnsupportedEncodingException e) {  
				achievementsError = new BDArenaError("UnsupportedEncodingException",-1);
				achievementsError.addParam("description", e.getMessage()); 
				listener.arenaAchievementsReportAchievementDidFailWithError(achievementsError);	
				listener.arenaAchievementsReportAchievementDidFailWithError(achievementsError, achievementID);	
			} catch (ClientProtocolException e) {  
		        //CONNECTION ERROR
			    achievementsError = new BDArenaError("ClientProtocolException",-1);
			    achievementsError.addParam("description", e.getMessage()); 
			    listener.arenaAchievementsReportAchievementDidFailWithError(achievementsError);		
			    listener.arenaAchievementsReportAchievementDidFailWithError(achievementsError, achievementID);
			} catch (IOException e) {  
			    //CONNECTION ERROR
				achievementsError = new BDArenaError("IOException",-1);
				achievementsError.addParam("description", e.getMessage()); 
				listener.arenaAchievementsReportAchievementDidFailWithError(achievementsError);	
				listener.arenaAchievementsReportAchievementDidFailWithError(achievementsError, achievementID);	
			}  catch (JSONException e) {
				achievementsError = new BDArenaError("JSONException",-1);
				achievementsError.addParam("description", e.getMessage()); 
				listener.arenaAchievementsReportAchievementDidFailWithError(achievementsError);	
				listener.arenaAchievementsReportAchievementDidFailWithError(achievementsError, achievementID);		
			}
						  
		 }
	}

	
	//PUBLIC METHODS
	
	public boolean isUseNotificationPanel() {
		// Default is true until setUseNotificationPanel changes it.
		return useNotificationPanel;
	}
	public void loadAchievements() {
		BDArenaError achievementsError;
		// Both checks must pass; otherwise error 504 is reported synchronously on the caller's
		// thread and no request is made.
		if (!BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() || BDArenaConnectorCore.getInstance().getAccessToken() == null) {
			  //ERROR NOT AUTHENTICATED YET
			  achievementsError = new BDArenaError("ArenaErrorDomain",504);
			  achievementsError.addParam("description", "Authentication required"); 
			  listener.arenaAchievementsLoadAchievementsDidFailWithError(achievementsError);
			  return;
		  }

		BDParams params = new BDParams();
		
		// The player id, token and app key are read from the core singleton at call time, so later
		// changes there do not affect a request already started.
		params.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());
		params.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
		params.put("appKey", BDArenaConnectorCore.getInstance().getAppKey());
		params.put("language", Locale.getDefault().getLanguage());
		
		BDParams methodAndParams = new  BDParams();
		
		methodAndParams.put("method", LOADACHIEVEMENTS);
		methodAndParams.put("params", params);
		
		// Returns immediately; the outcome arrives later through the listener on the background
		// thread.
		new PerformLoadAchievementInBackground(methodAndParams);
		
	}
	public void reportAchievement(int achievementID, float percentComplete) {
		
		BDArenaError achievementsError;
		if (!BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() || BDArenaConnectorCore.getInstance().getAccessToken() == null) {
			  //ERROR NOT AUTHENTICATED YET
			  achievementsError = new BDArenaError("ArenaErrorDomain",504);
			  achievementsError.addParam("description", "Authentication required"); 
			  // Only the overload with the ID is called here, whereas background failures call
			  // both overloads.
			  listener.arenaAchievementsReportAchievementDidFailWithError(achievementsError, achievementID);
			  return;
		  }

		BDParams params = new BDParams();
		
		params.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());
		params.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
		params.put("appKey", BDArenaConnectorCore.getInstance().getAppKey());
		params.put("achievementId", achievementID);
		// Sent as given, with no range check here.
		params.put("percentComplete", percentComplete);
		params.put("language", Locale.getDefault().getLanguage());
		params.put("environment", BDArenaSettings.isRunInSandbox() ? "sandbox" : "live");
		// Put last so the map passed to the hashing call already holds every other field.
		params.put("hash", BDHashing.hashForReportAchievement(params));
		
		BDParams methodAndParams = new  BDParams();
		
		methodAndParams.put("method", BDArenaAchievements.REPORTACHIEVEMENT);
		methodAndParams.put("params", params);
		
		// The ID is passed separately so failure callbacks can name the achievement.
		new PerformReportAchievementInBackground(methodAndParams, achievementID);
		
	}
	
	public void setUseNotificationPanel(boolean use) {
		// Affects reports whose responses arrive after this call, including ones already in
		// flight.
		useNotificationPanel = use;
	}
	
}
