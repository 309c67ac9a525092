/*
 * Runs a VPAID or MRAID creative inside a web view and relays its events to the shared model. The
 * constructor registers two listeners on the model: one the model calls to init, skip or stop the
 * ad, and one that the JavaScript bridge (OISvpaidInterface, added to the view under that name)
 * calls for ad events. initVpaid builds a page or javascript: URL holding display variables, the
 * optional MRAID wrapper and the bridge script. Event callbacks fire trackers on the current ad,
 * keep ad state in fields and post follow-up JavaScript calls to the view's thread so the page
 * pushes fresh values back. initVpaid must run before any callback that touches view, because view
 * is only assigned there.
 */
package com.peltevel.android.controller;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;

import com.peltevel.android.model.OISmodel;
import com.peltevel.android.model.OISvpaidInterface;
import com.peltevel.android.utils.OISdownload;
import com.peltevel.android.utils.OISlog;
import com.peltevel.android.view.OISvpaidAdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OISvpaidController {

	/**
	 * Assigned only in initVpaid; every post, loadUrl and endAd call relies on that having
	 * happened first.
	 */
	private OISvpaidAdView view;
	private OISmodel model;
	private boolean adLinear = false;
	private boolean adExpanded = false;
	/**
	 * Set from the page through the bridge; skipVpaid sends skipAd only while this is true.
	 */
	private boolean adSkippableState = false;
	private int adRemainingTime = 0;
	/**
	 * Last duration reported by the page; updateAdRemainingTime pairs it with the remaining time
	 * to report progress.
	 */
	private int adDuration = 0;
	private int adWidth;
	private int adHeight;
	/**
	 * Injected into the page as the desiredBitrate global; nothing in this class changes it.
	 */
	private int desiredBitrate = 300;
	/**
	 * True when the device reports a phone type other than none; injected into the page as the
	 * isPhone global.
	 */
	private boolean isPhone = false;
	
	public OISvpaidController(OISmodel model) {
		this.model = model;
		setVpaidListener();
		setVpaidInterfaceListener();
		// Any failure while reading the telephony service, including a null manager, leaves
		// isPhone false instead of failing construction.
		try{
			TelephonyManager telephonyManager = (TelephonyManager) OISmodel.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
				isPhone = true;
		}catch(Exception e){
			isPhone = false;
		}
	}

	/**
	 * destroyView posts the teardown first and the slot reset is posted second on the same view,
	 * so its message queue runs them in that order.
	 */
	private void endAd(){
		destroyView();
		view.post(new Runnable() {
			public void run() {
				model.setCurrentAd(model.getCurrentAdSlot());
			}
		});
	}
	
	/**
	 * Non-JavaScript creatives (HTML markup or a URL) are started through SCmraid(), JavaScript
	 * creatives through SCvpaid(); both branches define the same page globals, but only the
	 * JavaScript branch fills creativeData from the ad parameters.
	 */
	private void initVpaid(OISvpaidAdView view){
		
		this.view = view;
		view.addJavascriptInterface(new OISvpaidInterface(model), "OISvpaidInterface");
		String data;
		if (!model.getCurrentAd().getCreativeType().equals("application/x-javascript") && 
				!model.getCurrentAd().getCreativeType().equals("application/javascript")){
			String resource = model.getCurrentAd().getResource();
			String mraidWrapper = "";
			if (model.getCurrentAd().getAdType().equals("mraid"))
				mraidWrapper = mraidWrapperJS();
			
			boolean inject = false;
			try {
				new URI(resource).toString();
				inject = true;
			} catch (Exception e) {
			}
			
			// Built without script tags because in the URL case it is run as a javascript: URL;
			// the tags are added only for the inline case below.
			String jsData = "var displayWidth = " + String.valueOf(model.getAdViewWidth()) + ";\n" +
							"var displayHeight = " + String.valueOf(model.getAdViewHeight()) +";\n" +
							"var viewMode = \"" + ((model.getAdFullscreen()) ? "fullscreen" : "normal") + "\";\n" +
							"var isPhone = " + String.valueOf(isPhone) + ";\n" +
							"var desiredBitrate = " + String.valueOf(desiredBitrate) + ";\n" +
							" var creativeData = {};\n" +
							"var SCvpaidInstance; // must be global\n" +
							"\n" + mraidWrapper + "\n" +
							vpaidInterfaceJS();
			
			if (inject){
				view.loadUrl(resource);
				// The variables and the start call go into the ad page once it has loaded, not into
				// the page that it replaces.
				view.loadUrlAfterLoad("javascript:" + jsData + "\nSCmraid();");
				return;
			}
			else{
				// Script tags are needed here because the globals are now embedded into HTML
				// markup.
				jsData = "<script type='text/javascript' language='javascript'>\n" + jsData + "\n</script>\n";  
				// For a full document the globals go before </head> and the start call before
				// </body>, so SCmraid() runs after the body content exists; replace affects every
				// occurrence of each tag. A fragment is instead wrapped in a minimal page that
				// calls SCmraid() on load.
				if (resource.contains("</head>") && resource.contains("</body>")){
					data = resource.replace("</head>", jsData+"</head>");
					data = data.replace("</body>", "<script>SCmraid();</script></body>");
				}
				else
					data = "<html><head>" + jsData + "\n</head><body style=\"margin: 0px; padding: 0px;\" onLoad='SCmraid()'>" + 
						resource + "\n</body></html>";
			}			
		}
		else {
			
			String resource = model.getCurrentAd().getResource();
			String mraidWrapper = "";
			
			// Stays an empty object literal when the ad has no parameters.
			String creativeData = "{}";
			if (model.getCurrentAd().getParams() != ""){
				// Double quotes are escaped and line breaks removed so the parameters fit in one
				// JavaScript string literal, e.g. x="1" becomes x=\"1\", wrapped as
				// {"AdParameters": "..."}.
				String adParams = model.getCurrentAd().getParams().replace("\"", "\\\"").replace("\n", "");
				adParams = adParams.replace("\r", "");
				creativeData = "{\"AdParameters\": \""+ adParams + "\"}";
			}
			
			boolean inject = false;
			try {
				new URI(resource).toString();
				inject = true;
			} catch (Exception e) {
			}
			
			if (model.getCurrentAd().getAdType().equals("mraid"))
				mraidWrapper = mraidWrapperJS();
			
			String jsData = "<script type='text/javascript' language='javascript'>\nvar displayWidth = " + String.valueOf(model.getAdViewWidth()) + ";\n" +
						"var displayHeight = " + String.valueOf(model.getAdViewHeight()) +";\n" +
						"var viewMode = \"" + ((model.getAdFullscreen()) ? "fullscreen" : "normal") + "\";\n" +
						"var isPhone = " + String.valueOf(isPhone) + ";\n" +
						" var creativeData = " + creativeData + ";\n" +
						"var desiredBitrate = " + String.valueOf(desiredBitrate) + ";\n" +
						"var SCvpaidInstance; // must be global\n" +
						"\n" + mraidWrapper + "\n" +
						vpaidInterfaceJS() + "\n</script>\n";
			
			// A URL is loaded as an external script placed before the bridge script; inline code
			// gets a script tag added unless it already contains one.
			if (inject){
				data = "<html><head><script type='text/javascript' src='" + resource + "'></script>" + jsData +
						"</head><body  style=\"margin: 0px; padding: 0px;\" onLoad='SCvpaid()'></body></html>";
			} else {
				if (!(resource.indexOf("<script") >=0))// Script tag missing, so add it
					resource = "<script type='text/javascript'>" + resource + "</script>";
				data = "<html><head>" + jsData + "\n" + resource + 
						"</head><body style=\"margin: 0px; padding: 0px;\" onLoad='SCvpaid()'></body></html>";
			}			
		}
		
		// The ad's HTTP base is used as the base URL, so relative references in the built page
		// resolve against it.
		view.loadDataWithBaseURL(model.getCurrentAd().getHttpBase(), data, "text/html", "UTF-8", null);
	}
	
	/**
	 * Reads the OISmraidWrapper.js resource relative to the OISvpaidInterface class, adding a
	 * newline after each line; any failure, including a missing resource, returns "" and the page
	 * is built without the wrapper.
	 */
	private String mraidWrapperJS(){
        
		try{
	        StringBuffer contents = new StringBuffer();
	        InputStream inputStream = OISvpaidInterface.class.getResourceAsStream("OISmraidWrapper.js");
	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	
	       	String line;
	        while ((line = reader.readLine()) != null) {
	       		contents.append(line + "\n");
	        }
	        
	        return contents.toString();
		}
		catch(Exception e) {
            e.printStackTrace();
            return "";
        }
	}
	
	private void setVpaidInterfaceListener(){
		model.setVpaidInterfaceListener(new OISmodel.VpaidInterfaceListener() {
			// The click tracker fires on every click; the browser is opened only when the page
			// says the player handles the click.
			public void onAdClickThru( String strURL, String strAssetName, boolean playerHandles) {
				model.getCurrentAd().callTracker("click");
				if (playerHandles){
					view.post(new Runnable() {
						String url;
						// init stores the URL in the anonymous Runnable and returns it, so it can
						// be created and posted in one expression.
						public Runnable init(String strURL) {
						     url = strURL;
						     return this;
					    }
						@Override
						public void run() {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setData(Uri.parse(url));
							try {
								OISmodel.getContext().startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
					}.init(strURL));
				}
			}

			@Override
			public void onAdDurationChange() {
				// The page only signals a change; these calls make it push the values back, which
				// arrive at updateAdDuration and updateAdRemainingTime.
				view.post(new Runnable() {
					@Override
					public void run() {
						view.loadUrl("javascript:SCvpaidInstance.updateAdDuration();");
						view.loadUrl("javascript:SCvpaidInstance.updateAdRemainingTime();");
					}
				}); 
			}

			@Override
			public void onAdError(String message) {
				OISlog.e("VPAID onAdError " + message);
				// The error tracker fires before endAd tears the view down.
				model.getCurrentAd().callTracker("error");
				endAd();
			}

			@Override
			public void onAdExpandedChange() {
				view.post(new Runnable() {
					@Override
					public void run() {
						view.loadUrl("javascript:SCvpaidInstance.updateContentVidState();");
						view.loadUrl("javascript:SCvpaidInstance.updateAdExpanded();");
					}
				});
				model.getCurrentAd().callTracker("expand");
			}

			@Override
			public void onAdImpression() {
				model.getCurrentAd().callTracker("impression");
			}

			@Override
			public void onAdInteraction(String message) {
				// Only messages containing "MRAID_" are handled. The text before '?' is the action
				// and the rest a query string, read by appending it to a placeholder http URL so
				// Uri can parse it; "MRAID_PLAY_VIDEO?url=v.mp4" yields action MRAID_PLAY_VIDEO
				// and url v.mp4.
				if (message.indexOf("MRAID_")>=0){
					String action = message.substring(0, message.indexOf("?"));
					String data = message.substring(message.indexOf("?")+1);
					Uri uri = Uri.parse("http://mraid.to/?" + data);
					String url = uri.getQueryParameter("url");
					String description = uri.getQueryParameter("description");
					String location = uri.getQueryParameter("location");
					String summary = uri.getQueryParameter("summary");
					String start = uri.getQueryParameter("start");
					String end = uri.getQueryParameter("end");
					String status = uri.getQueryParameter("status");
					
					String startTimeZ = "";
					String endTimeZ = "";
					
					Locale loc = Locale.getDefault();
					
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", loc);
					SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", loc);
					
					// Both default to the current time and keep it when a time is absent or fails
					// to parse.
					Date date1 = new Date();
					Date date2 = new Date();
					
					try {
						if (start != null){
							// The colon in the zone offset is removed so Z can parse it, e.g.
							// "...T10:30+01:00" becomes "...T10:30+0100"; the minutes-only pattern
							// is tried first, then the one with seconds.
							int index = start.lastIndexOf(":");
							startTimeZ = start.substring(0, index);
							startTimeZ += start.substring(index+1, index+3);
							date1 = parseCalendarTime(startTimeZ, sdf, sdf2);
						}
						
						if (end != null){
							int index = end.lastIndexOf(":");
							endTimeZ = end.substring(0, index);
							endTimeZ += end.substring(index+1, index+3);
							date2 = parseCalendarTime(endTimeZ, sdf, sdf2);
						}
					} catch (ParseException e) {
						OISlog.e(e.getLocalizedMessage());
					}
					
					if (action.equals("MRAID_STORE_PICTURE")){
						// The horizontal dialog, scaled 0 to 100, is given to OISdownload, which
						// receives the picture URL.
						ProgressDialog dialog = new ProgressDialog(OISmodel.getContext());
						dialog.setIndeterminate(false);
						dialog.setMax(100);
						dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						OISdownload download = new OISdownload(dialog);
						download.execute(url);
					} else if (action.equals("MRAID_CALENDAR")){ 
						// Opens a calendar event editor filled with whichever fields were sent;
						// status "tentative" maps to eventStatus 0 and "confirmed" to 1.
						Intent intent = new Intent(Intent.ACTION_EDIT);
						intent.setType("vnd.android.cursor.item/event");
						if (summary != null)
							intent.putExtra("title", summary);
						if (description != null)
							intent.putExtra("description", description);
						if (location != null)
							intent.putExtra("eventLocation", location);
						if (startTimeZ != null)
							intent.putExtra("beginTime", date1.getTime());
						if (endTimeZ != null)
							intent.putExtra("endTime", date2.getTime());
						if (status != null && status.equals("tentative"))
							intent.putExtra("eventStatus", 0);
						if (status != null && status.equals("confirmed"))
							intent.putExtra("eventStatus", 1);

						OISmodel.getContext().startActivity(intent);
					} else if (action.equals("MRAID_PLAY_VIDEO")){
						// The video URL is opened in whatever app handles it; if none exists the
						// exception is printed and ignored.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setData(Uri.parse(url));
						try {
							OISmodel.getContext().startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onAdLinearChange() {
				view.post(new Runnable() {
					@Override
					public void run() {
						view.loadUrl("javascript:SCvpaidInstance.updateContentVidState();");
						view.loadUrl("javascript:SCvpaidInstance.updateAdLinear();");
					}
				});
			}

			@Override
			public void onAdLoaded() {
				// Visibility and the state queries are queued in the same Runnable before startAd,
				// so the page receives them before the ad starts.
				view.post(new Runnable() {
					@Override
					public void run() {
						view.setVisibility(View.VISIBLE);
						view.loadUrl("javascript:SCvpaidInstance.updateContentVidState();");
						view.loadUrl("javascript:SCvpaidInstance.updateAdLinear();");
						view.loadUrl("javascript:SCvpaidInstance.startAd();");
					}
				});
			}

			@Override
			public void onAdLog(String message) {
				OISlog.d("VPAID onAdLog " + message);
			}

			@Override
			public void onAdPaused() {
				model.getCurrentAd().callTracker("pause");
			}

			@Override
			public void onAdPlaying() {
				model.getCurrentAd().callTracker("resume");
			}

			@Override
			public void onAdRemainingTimeChange() {
				view.post(new Runnable() {
					@Override
					public void run() {
						view.loadUrl("javascript:SCvpaidInstance.updateAdRemainingTime();");
					}
				});
			}

			// As with the other change callbacks, the page is asked to push height and width back
			// through updateAdHeight and updateAdWidth.
			@Override
			public void onAdSizeChange() {
				view.post(new Runnable() {
					@Override
					public void run() {
						view.loadUrl("javascript:SCvpaidInstance.updateAdHeight();");
						view.loadUrl("javascript:SCvpaidInstance.updateAdWidth();");
					}
				});
			}

			@Override
			public void onAdSkippableStateChange() {
				view.post(new Runnable() {
					@Override
					public void run() {
						view.loadUrl("javascript:SCvpaidInstance.updateAdSkippableState();");
					}
				});
			}

			@Override
			public void onAdUserAcceptInvitation() {
				model.getCurrentAd().callTracker("acceptInvitation");
			}

			@Override
			public void onAdUserClose() {
				model.getCurrentAd().callTracker("close");
			}

			@Override
			public void onAdUserMinimize() {
				model.getCurrentAd().callTracker("collapse");
			}

			@Override
			public void onAdVideoComplete() {
				model.getCurrentAd().callTracker("complete");
			}

			@Override
			public void onAdVideoFirstQuartile() {
				model.getCurrentAd().callTracker("firstQuartile");
			}

			@Override
			public void onAdVideoMidpoint() {
				model.getCurrentAd().callTracker("midpoint");
			}

			@Override
			public void onAdVideoStart() {
				model.getCurrentAd().callTracker("start");
			}

			@Override
			public void onAdVideoThirdQuartile() {
				model.getCurrentAd().callTracker("thirdQuartile");
			}

			@Override
			public void onAdVolumeChange() {
				
			}

			@Override
			public void onSkipAd() {
				// The skip tracker fires before the ad is ended; onStopAd ends it without firing
				// any tracker.
				model.getCurrentAd().callTracker("skip");
				endAd();
			}

			@Override
			public void onStartAd() {
				model.getCurrentAd().callTracker("createView");
			}

			@Override
			public void onStopAd() {
				endAd();
			}

			@Override
			public void setContentVidPause() {
				// Content pause and resume are forwarded on the view's thread only when a response
				// listener is registered, with true for pause and false for play.
				if (model.getResponseListener() != null){
					view.post(new Runnable() {
						@Override
						public void run() {
							model.getResponseListener().pauseContent(true);
						}
					});
				}
			}

			@Override
			public void setContentVidPlay() {
				if (model.getResponseListener() != null){
					view.post(new Runnable() {
						@Override
						public void run() {
							model.getResponseListener().pauseContent(false);
						}
					});
				}
			}

			@Override
			public void updateAdDuration(int value) {
				adDuration = value;
			}

			@Override
			public void updateAdExpanded(boolean value) {
				adExpanded = value;
				// Copied to a final local so the posted Runnable sees the value from this call.
				final boolean expanded = adExpanded;
				// Only MRAID ads resize: expanding sets a white background and calls placeTo with
				// 5000, 5000, 0, 0, true; collapsing sets a transparent background and calls
				// placeTo with the model's ad view width and height, 0, 0, false.
				if (model.getCurrentAd().getAdType().equals("mraid"))
					view.post(new Runnable() {
						public void run() {
							if (expanded){
								if (model.getVpaidView() != null){
									model.getVpaidView().setBackgroundColor(Color.WHITE);
									model.getVpaidView().placeTo(5000, 5000, 0, 0, true);
								}
							} else {
								if (model.getVpaidView() != null){
									model.getVpaidView().setBackgroundColor(Color.TRANSPARENT);
									model.getVpaidView().placeTo(model.getAdViewWidth(), model.getAdViewHeight(), 0, 0, false);
								}
							}
						}
					});
			}

			@Override
			public void updateAdHeight(int value) {
				adHeight = value;
			}

			@Override
			public void updateAdLinear(boolean value) {
				adLinear = value;
			}

			@Override
			public void updateAdRemainingTime(final int value) {
				adRemainingTime = value;
				// Progress is reported only when both remaining time and duration are positive, as
				// elapsed equals duration minus remaining; duration 30 with remaining 12 gives
				// updateProgress(30, 18, 100).
				final int duration = adDuration;
				if (adRemainingTime > 0 && duration > 0 ) 
					if (model.getResponseListener() != null)
						view.post(new Runnable() {
							@Override
							public void run() {
								model.getResponseListener().updateProgress(duration, duration-value,100);
							}
						});
			}

			@Override
			public void updateAdSkippableState(boolean value) {
				adSkippableState = value;
			}

			@Override
			public void updateAdWidth(int value) {
				adWidth = value;
			}
		});
	}

	/**
	 * Routes the model's init, skip and stop requests to this controller.
	 */
	private void setVpaidListener(){
		model.setVpaidListener(new OISmodel.VpaidListener() {
			@Override
			public void onInitVpaid(OISvpaidAdView view) {
				initVpaid(view);
			}
			@Override
			public void onSkipVpaid() {
				skipVpaid();
				
			}
			@Override
			public void onStopVpaid() {
				stopVpaid();
			}
		});
	}
	
	private void skipVpaid(){
		// A skip request is ignored unless the page has reported the ad as skippable.
		if (adSkippableState){
			view.loadUrl("javascript:SCvpaidInstance.skipAd();");
		}
	}
	
	private void stopVpaid(){
		// Sent without checking any state, unlike skipVpaid.
		view.loadUrl("javascript:SCvpaidInstance.stopAd();");
	}

	/**
	 * The fallback's ParseException propagates to onAdInteraction, which logs it and keeps the
	 * current time.
	 */
	private Date parseCalendarTime(String value, SimpleDateFormat format, SimpleDateFormat fallback) throws ParseException {
		try {
			return format.parse(value);
		} catch (ParseException e) {
			return fallback.parse(value);
		}
	}

	/**
	 * Reads the OISvpaidInterface.js bridge resource the same way as mraidWrapperJS; any failure
	 * returns "", leaving the page without the bridge functions.
	 */
	private String vpaidInterfaceJS(){
        
    	try{
	        StringBuffer contents = new StringBuffer();
	        InputStream inputStream = OISvpaidInterface.class.getResourceAsStream("OISvpaidInterface.js");
	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	
	       	String line;
	        while ((line = reader.readLine()) != null) {
	       		contents.append(line + "\n");
	        }
	        
	        return contents.toString();
    	}
    	catch(Exception e) {
            e.printStackTrace();
        }
    	return "";
	}
	
	public void destroyView(){
		// Posted to the view's thread; it acts on the model's current VPAID view and does nothing
		// when that is null.
		view.post(new Runnable() {
			public void run() {
				if (model.getVpaidView() != null){
					model.getVpaidView().setVisibility(View.GONE);
					model.getVpaidView().destroy();
				}
			}
		});
	}
}
