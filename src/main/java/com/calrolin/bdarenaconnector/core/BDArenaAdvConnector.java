package com.calrolin.bdarenaconnector.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.data.BDArenaAdClipConfigData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOver;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDConnectivity;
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
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public method depends on the init runnable posted by the constructor having run. Until
 * then the views, the handler, the flags and the clip manager list are all null.
 */
@SuppressWarnings({"deprecation", "deprecation"})
public class BDArenaAdvConnector {
	protected static final String TAG = "BDArenaAdvConnector";
	// Values stored in errorListener that tell callListener which callback to use.
	// GhostOverListener and InterstitialListener have no branch there, so the GhostOver and
	// interstitial paths report their own failures when a request returns null.
	protected static final int BannerListener = 0;
	protected static final int FullscreenBannerListener = 1;
	protected static final int ClipListener = 2;
	protected static final int GhostOverListener = 3;
	protected static final int InterstitialListener = 4;
	
	// Banner format codes 1 to 4. The same numbers are hard-coded as the list RotationThread
	// walks. Each code is sent as its decimal string in banner_format.
	public class BDArenaAdvBannerFormat {
		public static final int BDArenaAdvBannerFormat320x53 = 1;
		public static final int BDArenaAdvBannerFormat300x250 = 2;
		public static final int BDArenaAdvBannerFormat468x60 = 3;
		public static final int BDArenaAdvBannerFormat728x90 = 4;
	}
	
	// The fullscreen codes 5 and 6 follow the banner codes, so the two ranges never overlap in the
	// shared banner_format parameter.
	public class BDArenaAdvFullscreenBannerFormat {
		public static final int BDArenaAdvFullscreenBannerSmartphone = 5;
		public static final int BDArenaAdvFullscreenBannerTablet = 6;
	}
	
	public class ARENA_ADV_TYPE {
		public static final int ARENA_ADV_TYPE_BANNER = 0;
		public static final int ARENA_ADV_TYPE_FULLSCREEN_IMAGE = 1;
		public static final int ARENA_ADV_TYPE_FULLSCREEN_CLIP = 2;
	}
	
	protected Context context;
	// Created in init, which runs on the main looper. Because of that, updateWebView always posts
	// web view loads to the UI thread, even when it is called from RotationThread.
	protected Handler handler;
	protected BDArenaAdvConnectorListener listener;
	
	// Started once in init. It polls isRotationActive and isCanceled rather than being stopped and
	// restarted.
	protected RotationThread rotationThread;
	
	// Clip managers created by requestAdClip. Each stays in the list until removeManagerFromArray
	// is called, and play, skip and resize calls are offered to the entries in list order.
	private ArrayList<BDArenaAdvClipManager> clipManagerArray;
	// Set by a successful GhostOver request and kept until clearGhostOverManager. While it is set,
	// new GhostOver requests fail with 805.
	private BDArenaAdvGhostOverManager ghostOverManager;
	// Points at the activity that is currently resumed, as reported by activityListener. It
	// becomes null on pause.
	private Activity ghostOverActivity;
	private ActivityLifecycleListener activityListener;
	// Set by requestInterstitialAd and kept until clearInterstitialManager. While it is set, new
	// interstitial requests fail with 805.
	private BDArenaAdvInterstitialManager interstitialManager;
	
	// Each format has a container that is handed to the app and one web view inside it. The web
	// client callbacks find the format by comparing the WebView reference against these fields.
	protected LinearLayout bannerView320x53;
	protected BDArenaAdvWebView bannerWebView320x53;
	protected LinearLayout bannerView300x250;
	protected BDArenaAdvWebView bannerWebView300x250;
	protected LinearLayout bannerView468x60;
	protected BDArenaAdvWebView bannerWebView468x60;
	protected LinearLayout bannerView728x90;
	protected BDArenaAdvWebView bannerWebView728x90;
	protected LinearLayout fullscreenSmartphoneBannerView;
	protected BDArenaAdvWebView fullscreenSmartphoneWebView;
	protected LinearLayout fullscreenTabletBannerView;
	protected BDArenaAdvWebView fullscreenTabletWebView;
	
	// Global rotation switch. A format is rotated only when this flag and its own per-format flag
	// are both true.
	protected boolean isRotationActive;
	// In-flight flags, one per format. performAdRequestWithParams replaces the field with a new
	// CustomBoolean(true) and clears that same object after the socket exchange. While the flag is
	// true, requestBannerWithFormat and RotationThread skip the format.
	protected CustomBoolean isBanner320x53RequestInAction;
	protected CustomBoolean	isBanner300x250RequestInAction;
	protected CustomBoolean	isBanner468x60RequestInAction;
	protected CustomBoolean	isBanner728x90RequestInAction;
	// Per-format rotation options, set by enableRotationForBannerFormat and
	// disableRotationForBannerFormat. They are read both by RotationThread and by the manual
	// request guard.
	protected boolean isRotationForBanner320x53Enabled;
	protected boolean isRotationForBanner300x250Enabled;
	protected boolean isRotationForBanner468x60Enabled;
	protected boolean isRotationForBanner728x90Enabled;
	// If either of these flags is true, requestFullscreenBannerAdWithFormat refuses both
	// fullscreen formats.
	protected CustomBoolean	isFullscreenBannerSmartphoneRequestInAction;
	protected CustomBoolean	isFullscreenBannerTabletRequestInAction;
	
	// Loop condition of RotationThread. Once it is true, the thread leaves its loop after the
	// current sleep or pass.
	protected boolean isCanceled;
	// Wrapper page for banner markup. The %d takes the web view's layout width in pixels and the
	// %s takes the decoded ad HTML, placed in a centered table-cell div on a transparent body. For
	// a 320dp banner at density 2.0 the width is 640, so the div is styled 640px wide.
	protected String BannerHtmlBaseContentString = "<html><head></head><body style=\"margin:0; background-color:transparent\"><div style=\"width:%dpx; height:auto; display:table-cell; vertical-align:middle; text-align:center;\">%s</div></body></html>";
	// Written by performAdRequestWithParams for each request and read by callListener. It is a
	// single field shared by the caller's thread and RotationThread, so the most recently started
	// request decides where an error goes.
	protected int errorListener;
	// Container of the most recent clip request. callListener passes it as the view argument of
	// clip failures.
	protected RelativeLayout clipRequestView;
	protected int bannerFormat;
	protected int fullscreenBannerFormat;
	
	/* SOCKET CONF */
	protected final String lineSeparator = "\r";
	// One connection per request. connectToAdv opens it, sender and receiver use it, and
	// closeConnection closes it and clears the fields.
	protected Socket socket;
	protected BufferedWriter out;
	protected BufferedReader in;
	// Set once in the constructor from BDArenaSettings.
	protected int port;
	protected String host;
	// Read from the 320x53 web view in init and sent as user_agent with every request.
	protected String userAgent;
	/* SOCKET CONF */
	
	private void init(final Context context) {
		// Runs on the main looper, posted there by the constructor. It builds six wrap-content
		// containers, each holding a fixed-size web view with its own frequency-cap slot. It then
		// resets the flags, captures the user agent, starts the rotation thread and creates the
		// clip manager list.
		this.context = context;
		
		// Created on the main thread, so this Handler is bound to the main looper.
		handler = new Handler();
		
		// Containers wrap their content, so each one takes the pixel size of the web view it
		// holds.
		bannerView320x53 = new LinearLayout(context);
		bannerView320x53.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bannerView300x250 = new LinearLayout(context);
		bannerView300x250.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bannerView468x60 = new LinearLayout(context);
		bannerView468x60.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bannerView728x90 = new LinearLayout(context);
		bannerView728x90.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		fullscreenSmartphoneBannerView = new LinearLayout(context);
		fullscreenSmartphoneBannerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		fullscreenTabletBannerView = new LinearLayout(context);
		fullscreenTabletBannerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// All web view creation sits inside one try block. If one constructor throws, that web
		// view and every one after it stay null, and the exception is dropped.
		try{
			bannerWebView320x53 = new BDArenaAdvWebView(context);
			bannerWebView320x53.setWebViewClient(new CustomWebClient());
			// Sizes are given in dp and converted for the device. For example, 53dp becomes 79px
			// at density 1.5 after truncation.
			bannerWebView320x53.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(53)));
			// BDArenaFrequencyCapManager uses this slot identifier as its key, both to allow a
			// display before a request and to record one in onPageFinished.
			bannerWebView320x53.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_320x53");
			bannerView320x53.addView(bannerWebView320x53);
			
			bannerWebView300x250 = new BDArenaAdvWebView(context);
			bannerWebView300x250.setWebViewClient(new CustomWebClient());
			bannerWebView300x250.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(300), dpToPx(250)));
			bannerWebView300x250.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_300x250");
			bannerView300x250.addView(bannerWebView300x250);
			
			bannerWebView468x60 = new BDArenaAdvWebView(context);
			bannerWebView468x60.setWebViewClient(new CustomWebClient());
			bannerWebView468x60.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(468), dpToPx(60)));
			bannerWebView468x60.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_468x60");
			bannerView468x60.addView(bannerWebView468x60);
			
			bannerWebView728x90 = new BDArenaAdvWebView(context);
			bannerWebView728x90.setWebViewClient(new CustomWebClient());
			bannerWebView728x90.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90)));
			bannerWebView728x90.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_728x90");
			bannerView728x90.addView(bannerWebView728x90);
			
			fullscreenSmartphoneWebView = new BDArenaAdvWebView(context);
			fullscreenSmartphoneWebView.setWebViewClient(new CustomWebClient());
			fullscreenSmartphoneWebView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(480)));
			fullscreenSmartphoneWebView.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_FULLSCREEN_SMARTPHONE");
			fullscreenSmartphoneBannerView.addView(fullscreenSmartphoneWebView);
			
			fullscreenTabletWebView = new BDArenaAdvWebView(context);
			fullscreenTabletWebView.setWebViewClient(new CustomWebClient());
			fullscreenTabletWebView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(1024), dpToPx(768)));
			fullscreenTabletWebView.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_FULLSCREEN_TABLET");
			fullscreenTabletBannerView.addView(fullscreenTabletWebView);
		}
		catch(Exception e) {
			
		}
		
		// Flags start cleared, so no format is blocked and no rotation runs until the app asks for
		// it.
		isRotationActive = false;
		isBanner320x53RequestInAction = new CustomBoolean(false);
		isBanner300x250RequestInAction = new CustomBoolean(false);
		isBanner468x60RequestInAction = new CustomBoolean(false);
		isBanner728x90RequestInAction = new CustomBoolean(false);
		isRotationForBanner320x53Enabled = false;
		isRotationForBanner300x250Enabled = false;
		isRotationForBanner468x60Enabled = false;
		isRotationForBanner728x90Enabled = false;
		isFullscreenBannerSmartphoneRequestInAction = new CustomBoolean(false);
		isFullscreenBannerTabletRequestInAction = new CustomBoolean(false);
		// If the first web view was never created, this lookup throws and userAgent stays unset.
		try{
			userAgent = bannerWebView320x53.getSettings().getUserAgentString();
		}
		catch (Exception e) {
			
		}
		// Guarantees that user_agent is never sent as null.
		if(userAgent == null) {
			userAgent = "";
		}
		
		// Started after the flags exist, because its loop reads them right away. While rotation is
		// off it only wakes once a second.
		rotationThread = new RotationThread();
		rotationThread.start();
		
		// Created after the rotation thread starts. A clip request made before init finishes would
		// find this list null.
		clipManagerArray = new ArrayList<BDArenaAdvClipManager>();
	}
	
	/** Requests an ad for the given banner format */
	public void requestBannerWithFormat(int bannerFormat) {
		// Runs on the caller's thread, including the blocking socket exchange. The checks run in
		// this order: a rotation conflict (800), a request already in flight for the same format
		// (silent return), then frequency capping (804). After that the returned markup is wrapped
		// and loaded through the main handler, and success or failure is reported later by
		// CustomWebClient.
		LinearLayout linearLayout = null;
		BDArenaAdvWebView webView = null;
		boolean isRotationOptionActivatedForCurrentBannerFormat = false;
		int prefetchTimeInterval = 0;
		switch (bannerFormat) {
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
				linearLayout = bannerView320x53;
				webView = bannerWebView320x53;
				isRotationOptionActivatedForCurrentBannerFormat = isRotationForBanner320x53Enabled;
				prefetchTimeInterval = 320;
				break;
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
				linearLayout = bannerView300x250;
				webView = bannerWebView300x250;
				isRotationOptionActivatedForCurrentBannerFormat = isRotationForBanner300x250Enabled;
				prefetchTimeInterval = 300;
				break;
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
				linearLayout = bannerView468x60;
				webView = bannerWebView468x60;
				isRotationOptionActivatedForCurrentBannerFormat = isRotationForBanner468x60Enabled;
				prefetchTimeInterval = 468;
				break;
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
				linearLayout = bannerView728x90;
				webView = bannerWebView728x90;
				isRotationOptionActivatedForCurrentBannerFormat = isRotationForBanner728x90Enabled;
				prefetchTimeInterval = 728;
				break;
		}
		// Manual requests are refused only for a format that the rotation thread is handling.
		// Other formats can still be requested while rotation runs.
		if(isRotationActive && isRotationOptionActivatedForCurrentBannerFormat) {
			BDLogger.d(BDArenaAdvConnector.TAG, "BDArenaAdvConnector has banner rotation option activated. To perform single ad calls, first stop ad rotation.", BDArenaSettings.isEnabledArenaAdvConsoleLog());
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 800);
			error.addParam("description", "Banner rotation option is active");
			listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(linearLayout, error);
			return;
		}
		CustomBoolean result = null;
		// The in-flight flag is chosen only after the rotation check.
		switch(bannerFormat) {
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
				result = isBanner320x53RequestInAction;
				break;
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
				result = isBanner300x250RequestInAction;
				break;
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
				result = isBanner468x60RequestInAction;
				break;
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
				result = isBanner728x90RequestInAction;
				break;
			// An unknown format returns here silently, before any listener call or network
			// activity.
			default:
				return;
		}
		
		// A request already in flight for this format causes a silent return. No callback is made.
		if(result != null && (Boolean)result.getResult() == true) return;
		if(webView != null) {
			// Capping is checked before the network call, so a capped slot never reaches the
			// server.
			if(BDArenaFrequencyCapManager.canDisplayAdForItem(context, webView.getFrequencyCapSlotIdentifier()) == false) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 804);
				error.addParam("description", "Blocked by frequency capping rules");
				listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(linearLayout, error);
				return;
			}
		}
		// Blocks until the server replies or the exchange fails. A null result means no markup
		// came back; any error was reported through callListener.
		String content = performAdRequestForBanner(bannerFormat);
		if(content != null) {
			// Wraps the markup at the web view's pixel width. For example, 300x250 at density 1.0
			// gives a width of 300.
			String baseContent = String.format(BannerHtmlBaseContentString, webView.getLayoutParams().width, content);
			updateWebView(webView, baseContent, prefetchTimeInterval);
		}
	}
	
	/** Requests an ad for the given fullscreen banner format */
	public void requestFullscreenBannerAdWithFormat(int bannerFormat) {
		// If either fullscreen flag is set, both fullscreen formats are refused, so at most one
		// fullscreen request runs at a time.
		if((isFullscreenBannerSmartphoneRequestInAction != null && isFullscreenBannerSmartphoneRequestInAction.getResult())
				|| (isFullscreenBannerTabletRequestInAction != null && isFullscreenBannerTabletRequestInAction.getResult())) return;
		
		BDArenaAdvWebView webView = null;
		LinearLayout linearLayout = null;
		// An unknown format leaves both locals null. The cap check is then skipped, and
		// performAdRequestWithParams returns null without contacting the server.
		switch(bannerFormat) {
			case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerSmartphone:
				webView = fullscreenSmartphoneWebView;
				linearLayout = fullscreenSmartphoneBannerView;
				break;
			case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerTablet:
				webView = fullscreenTabletWebView;
				linearLayout = fullscreenTabletBannerView;
				break;
		}
		
		if(webView != null) {
			String identifier = webView.getFrequencyCapSlotIdentifier();
			if(BDArenaFrequencyCapManager.canDisplayAdForItem(context, identifier) == false) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 804);
				error.addParam("description", "Blocked by frequency capping rules");
				listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(linearLayout, error);
				return;
			}
		}
		String content = performAdRequestForFullscreenBanner(bannerFormat);
		if(content != null) {
			String baseContent = String.format(BannerHtmlBaseContentString, webView.getLayoutParams().width, content);
			updateWebView(webView, baseContent, 0);
		}
	}
	
	/** Enable rotation for selected banner format */
	public void enableRotationForBannerFormat(int bannerFormat) {
		// Only sets the option. RotationThread picks the format up on its next pass once
		// startBannerRotation has been called. Unknown codes are ignored.
		switch (bannerFormat) {
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
				isRotationForBanner320x53Enabled = true;
				break;
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
				isRotationForBanner300x250Enabled = true;
				break;
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
				isRotationForBanner468x60Enabled = true;
				break;
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
				isRotationForBanner728x90Enabled = true;
				break;
		}
	}
	
	/** Disable rotation for selected banner format */
	public void disableRotationForBannerFormat(int bannerFormat) {
		// Does not cancel a request already in flight. It only keeps later rotation passes from
		// requesting this format.
		switch (bannerFormat) {
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
				isRotationForBanner320x53Enabled = false;
				break;
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
				isRotationForBanner300x250Enabled = false;
				break;
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
				isRotationForBanner468x60Enabled = false;
				break;
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
				isRotationForBanner728x90Enabled = false;
				break;
		}
	}
	
	/** Starts ad banner rotation */
	public void startBannerRotation(){
		// Only flips the shared flag. RotationThread notices within its one-second idle sleep, and
		// only while the local player is authenticated.
		if(isRotationActive) return;
		isRotationActive = true;
	}
	
	/** Stops ad banner rotation */
	public void stopBannerRotation(){
		// A rotation pass already under way still finishes its loop over all four formats. The
		// change takes effect from the next pass.
		if(!isRotationActive) return;
		isRotationActive = false;
	}
	
	/** Get a boolean value based on rotation status */
	public boolean isAdvBannerRotationActive() {
		return isRotationActive;
	}
	
	/** Get a boolean value based on rotation status for selected banner format */
	public boolean isRotationActiveForBannerFormat(int bannerFormat) {
		// Reports only the per-format option, not whether global rotation is running. Unknown
		// codes give false.
		boolean isRotationForAdvBannerActive = false;
		switch (bannerFormat) {
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
				isRotationForAdvBannerActive = isRotationForBanner320x53Enabled;
				break;
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
				isRotationForAdvBannerActive = isRotationForBanner300x250Enabled;
				break;
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
				isRotationForAdvBannerActive = isRotationForBanner468x60Enabled;
				break;
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
				isRotationForAdvBannerActive = isRotationForBanner728x90Enabled;
				break;
		}
		return isRotationForAdvBannerActive;
	}
	
	/** Request ad clip */
	protected void requestAdClip(final Context context, final RelativeLayout clipContainerView, BDArenaAdClipConfigData config) {
		// A missing config gets defaults, and a missing slot identifier becomes DEFAULT, so every
		// clip request is frequency-capped against some slot.
		if(config == null) config = new BDArenaAdClipConfigData();
		if(config.getFrequencyCapSlotIdentifier() == null) config.setFrequencyCapSlotIdentifier("DEFAULT");
		String identifier = config.getFrequencyCapSlotIdentifier();
		// The cap check uses the connector's own context, while the manager created below receives
		// the context passed in.
		if(BDArenaFrequencyCapManager.canDisplayAdForItem(this.context, identifier) == false) {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 804);
			error.addParam("description", "Blocked by frequency capping rules");
			listener.arenaAdvConnectorClipDidFailToReceiveAd(clipContainerView, error);
			return;
		}
		// The container travels in the params so performAdRequestWithParams can store it as
		// clipRequestView for error routing.
		BDParams params = new BDParams();
		params.put("adType", "clip");
		params.put("clipContainerView", clipContainerView);
		String content = performAdRequestWithParams(params);
		// No listener call is made here. Errors raised during the request were already routed to
		// the clip callback, because errorListener was set to ClipListener.
		if(content == null) {
			return;
		}
		
		final String clipListString;
		try {
			// The text returned by performAdRequestWithParams has already been decoded once. It is
			// decoded again here, so it must itself be Base64 text of a JSON array.
			byte[] data = BDBase64.decode(content);
			clipListString = new String(data);
			
			JSONArray clipListArray = new JSONArray(clipListString);
			// An empty array is reported as 801 before any manager is created.
			if(clipListArray.length() == 0) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
				error.addParam("description", "No ad available");
				listener.arenaAdvConnectorClipDidFailToReceiveAd(clipContainerView, error);
				return;
			}
			ArrayList<TreeMap<String, String>> adClipList = new ArrayList<TreeMap<String,String>>();
			for (int i = 0; i < clipListArray.length(); i++) {
				JSONObject clipObject = clipListArray.getJSONObject(i);
				// Entries missing either key are dropped. If every entry is dropped, the manager
				// still receives an empty list.
				if(clipObject.has("vast_url") && clipObject.has("video_player")) {
					TreeMap<String, String> adClip = new TreeMap<String, String>();
					adClip.put("vast_url", clipObject.getString("vast_url"));
					adClip.put("video_player", clipObject.getString("video_player"));
					adClipList.add(adClip);
				}
			}
			// The manager is listed before startJob, so play, skip and resize calls can find it
			// while its job runs.
			BDArenaAdvClipManager clipMgr = new BDArenaAdvClipManager(context, this, adClipList, clipContainerView, config);
			clipManagerArray.add(clipMgr);
			clipMgr.startJob();
		}
		catch (IOException e) {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
			error.addParam("description", "Internal Server Error");
			listener.arenaAdvConnectorClipDidFailToReceiveAd(clipContainerView, error);
		} 
		catch (JSONException e) {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
			error.addParam("description", "Internal Server Error");
			listener.arenaAdvConnectorClipDidFailToReceiveAd(clipContainerView, error);
		}
	}
	
	/** Play the requested ad clip in the given container */
	protected void playClipInView(RelativeLayout clipContainerView) {
		// Iterates over a copy, so a manager can call removeManagerFromArray during playClipInView
		// without breaking the loop. The first manager that accepts the container wins.
		boolean isClipPlaying = false;
		ArrayList<BDArenaAdvClipManager> managerCopy =  new ArrayList<BDArenaAdvClipManager>(clipManagerArray);
		for (BDArenaAdvClipManager clipManager : managerCopy) {
			if(clipManager.playClipInView(clipContainerView)) {
				isClipPlaying = true;
				break;
			}
		}
		// If no manager claims the container, 803 is reported with that container as the view.
		if(isClipPlaying == false) {
			BDLogger.d(BDArenaAdvConnector.TAG, "In order to play an ad clip within a RelativeLayout, you need to call 'advRequestAdClip' first.", BDArenaSettings.isEnabledArenaAdvConsoleLog());
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 803);
			error.addParam("description", "Cannot play ad clip because the ad request missing");
			listener.arenaAdvConnectorClipDidFailToReceiveAd(clipContainerView, error);
		}
	}
	
	/** Skip the ad clip in the given container */
	protected void skipClipInView(RelativeLayout clipContainerView) {
		// Same search as playClipInView: the first manager that handles the container stops the
		// loop, and 803 is reported if none does.
		boolean isClipSkipped = false;
		ArrayList<BDArenaAdvClipManager> managerCopy =  new ArrayList<BDArenaAdvClipManager>(clipManagerArray);
		for (BDArenaAdvClipManager clipManager : managerCopy) {
			if(clipManager.skipClipInView(clipContainerView)) {
				isClipSkipped = true;
				break;
			}
		}
		if(isClipSkipped == false) {
			BDLogger.d(BDArenaAdvConnector.TAG, "In order to play an ad clip within a RelativeLayout, you need to call 'advRequestAdClip' first.", BDArenaSettings.isEnabledArenaAdvConsoleLog());
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 803);
			error.addParam("description", "Cannot play ad clip because the ad request missing");
			listener.arenaAdvConnectorClipDidFailToReceiveAd(clipContainerView, error);
		}
	}
	
	/** Resize the ad clip in the given container */
	protected void resizeClipInView(RelativeLayout clipContainerView, int width, int height) {
		// Every manager receives the resize, with no early stop. No error is reported when none of
		// them holds the container.
		ArrayList<BDArenaAdvClipManager> managerCopy =  new ArrayList<BDArenaAdvClipManager>(clipManagerArray);
		for (BDArenaAdvClipManager clipManager : managerCopy) {
			clipManager.resizeClipInView(clipContainerView, width, height);
		}
	}
	
	/** Request ADV GhostOver ad */
	@SuppressLint("NewApi")
	protected void requestGhostOverAd(Activity activity) {
		// Activity lifecycle callbacks need API level 14, so older devices get a no-ad error
		// without any request being sent.
		if(Build.VERSION.SDK_INT < 14) {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
			return;
		}
		// A pending or showing GhostOver blocks new requests until clearGhostOverManager runs.
		if(ghostOverManager != null) {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 805);
			error.addParam("description", "Ad is ready to play or is already on screen");
			listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
			return;
		}
		// GhostOver has one fixed capping slot for the whole app.
		BDArenaAdClipConfigData config = new BDArenaAdClipConfigData();
		config.setFrequencyCapSlotIdentifier("DEFAULT_GHOSTOVER");
		if(BDArenaFrequencyCapManager.canDisplayAdForItem(this.context, config.getFrequencyCapSlotIdentifier()) == false) {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 804);
			error.addParam("description", "Blocked by frequency capping rules");
			listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
			return;
		}
		// The lifecycle listener is registered before the network call. Because of that, every
		// failure path below unregisters it and sets it back to null.
		this.ghostOverActivity = activity;
		activityListener = new ActivityLifecycleListener(this.ghostOverActivity);
		// Registered on the Application, so it hears every activity of the app.
		// getGhostOverActivity then follows whichever activity is resumed.
		activityListener.startActivity.getApplication().registerActivityLifecycleCallbacks(activityListener);
		BDParams params = new BDParams();
		params.put("adType", "ghostover");
		// Unlike the clip path, a null result is reported here as 801, because callListener has no
		// GhostOver branch.
		String content = performAdRequestWithParams(params);
		if(content == null) {
			if(activityListener != null) {
				activityListener.startActivity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
				activityListener = null;
			}
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
			return;
		}
		
		final String ghostOverListString;
		try {
			// Decoded a second time, just like the clip payload.
			byte[] data = BDBase64.decode(content);
			ghostOverListString = new String(data);
			
			JSONArray ghostOverListArray = new JSONArray(ghostOverListString);
			if(ghostOverListArray.length() == 0) {
				if(activityListener != null) {
					activityListener.startActivity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
					activityListener = null;
				}
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
				error.addParam("description", "No ad available");
				listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
				return;
			}
			ArrayList<TreeMap<String, String>> ghostOverList = new ArrayList<TreeMap<String,String>>();
			for (int i = 0; i < ghostOverListArray.length(); i++) {
				JSONObject ghostOverObject = ghostOverListArray.getJSONObject(i);
				// Only vast_url is required. Entries without it are skipped, and the manager may
				// receive an empty list.
				if(ghostOverObject.has("vast_url")) {
					TreeMap<String, String> ghostOverTag = new TreeMap<String, String>();
					ghostOverTag.put("vast_url", ghostOverObject.getString("vast_url"));
					ghostOverList.add(ghostOverTag);
				}
			}
			// The manager receives the connector's context and the GhostOver slot identifier, not
			// the activity. It reads the activity later through getGhostOverActivity.
			ghostOverManager = new BDArenaAdvGhostOverManager(context, this, config.getFrequencyCapSlotIdentifier());
			ghostOverManager.setTagList(ghostOverList);
			ghostOverManager.startJob();
		}
		catch (IOException e) {
			// On decode or parse failure the listener is removed and 500 is reported.
			if(activityListener != null) {
				activityListener.startActivity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
				activityListener = null;
			}
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
			error.addParam("description", "Internal Server Error");
			listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
		}
		catch (JSONException e) {
			if(activityListener != null) {
				activityListener.startActivity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
				activityListener = null;
			}
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
			error.addParam("description", "Internal Server Error");
			listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
		}
	}
	
	/** Show ADV GhostOver ad */
	@SuppressLint("NewApi")
	protected boolean playGhostOverAd() {
		// If a request succeeded, returns whatever the manager's playAd answers. Otherwise it
		// removes the lifecycle listener, reports 801 with a details hint, and returns false.
		boolean isGhostOverPlaying = false;
		if(ghostOverManager != null) {
			isGhostOverPlaying = ghostOverManager.playAd();
			return isGhostOverPlaying;
		}
		if(activityListener != null) {
			activityListener.startActivity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
			activityListener = null;
		}
		BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
		error.addParam("description", "No ad available");
		error.addParam("details", "Before calling play, you need to perform an ad request");
		listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
		return isGhostOverPlaying;
	}
	
	/** Remove no longer used BDArenaAdvClipManager */
	protected void removeManagerFromArray(BDArenaAdvClipManager clipManager) {
		// Clip managers call this when they finish. ArrayList.remove removes only the first
		// matching entry.
		clipManagerArray.remove(clipManager);
	}
	
	// Unregisters the lifecycle listener and drops the manager, so the next GhostOver request is
	// accepted again.
	@SuppressLint("NewApi")
	protected void clearGhostOverManager() {
		if(activityListener != null) {
			activityListener.startActivity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
			activityListener = null;
		}
		ghostOverManager = null;
	}
	
	/** Request Interstitial ad */
	@SuppressLint("NewApi")
	protected void requestInterstitialAd(Context context) {
		// A pending or showing interstitial blocks new requests until clearInterstitialManager
		// runs.
		if(interstitialManager != null) {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 805);
			error.addParam("description", "Ad is ready to show or is already on screen");
			listener.arenaAdvConnectorInterstitialDidFailToReceiveAd(error);
			return;
		}
		BDParams params = new BDParams();
		params.put("adType", "interstitial");
		String content = performAdRequestWithParams(params);
		if(content == null) {
			// Reported here because callListener has no interstitial branch.
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			listener.arenaAdvConnectorInterstitialDidFailToReceiveAd(error);
			return;
		}
		
		final String adListString;
		try {
			byte[] data = BDBase64.decode(content);
			adListString = new String(data);
			
			JSONArray adListArray = new JSONArray(adListString);
			if(adListArray.length() == 0) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
				error.addParam("description", "No ad available");
				listener.arenaAdvConnectorInterstitialDidFailToReceiveAd(error);
				return;
			}
			ArrayList<TreeMap<String, String>> adList = new ArrayList<TreeMap<String,String>>();
			for (int i = 0; i < adListArray.length(); i++) {
				JSONObject adObject = adListArray.getJSONObject(i);
				// Only tag_url is kept. Entries without it are skipped.
				if(adObject.has("tag_url")) {
					TreeMap<String, String> adTag = new TreeMap<String, String>();
					adTag.put("tag_url", adObject.getString("tag_url"));
					adList.add(adTag);
				}
			}
			// If every entry lacked tag_url, the result is treated as no ad.
			if(adList.isEmpty()) {
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
				error.addParam("description", "No ad available");
				listener.arenaAdvConnectorInterstitialDidFailToReceiveAd(error);
				return;
			}
			// Only the first remaining tag is used. requestAd on the manager carries on from
			// there.
			interstitialManager = new BDArenaAdvInterstitialManager(context, this, adList.get(0).get("tag_url"));
			interstitialManager.requestAd();
		}
		catch (IOException e) {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
			error.addParam("description", "Internal Server Error");
			listener.arenaAdvConnectorInterstitialDidFailToReceiveAd(error);
		}
		catch (JSONException e) {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
			error.addParam("description", "Internal Server Error");
			listener.arenaAdvConnectorInterstitialDidFailToReceiveAd(error);
		}
	}
	
	/** Show Interstitial ad */
	@SuppressLint("NewApi")
	protected boolean showInterstitialAd() {
		// If a request succeeded, returns the manager's showAd result. Otherwise it reports 801
		// with a details hint and returns false.
		boolean isInterstitialPlaying = false;
		if(interstitialManager != null) {
			isInterstitialPlaying = interstitialManager.showAd();
			return isInterstitialPlaying;
		}
		BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
		error.addParam("description", "No ad available");
		error.addParam("details", "Before showing ad, you need to perform an ad request");
		listener.arenaAdvConnectorInterstitialDidFailToReceiveAd(error);
		return isInterstitialPlaying;
	}
	
	// Lets the next requestInterstitialAd go ahead.
	@SuppressLint("NewApi")
	protected void clearInterstitialManager() {
		interstitialManager = null;
	}
	
	/**
	 * Call the listener with an error object
	 * @param error Error instance
	 */
	protected void callListener(BDArenaError error) {
		// Banner and fullscreen failures pass a null view, and clip failures pass clipRequestView.
		// The GhostOver and interstitial selectors match no branch, so no callback is made for
		// them.
		if(errorListener == BannerListener) {
			listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(null, error);
		}
		else if(errorListener == FullscreenBannerListener) {
			listener.arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(null, error);
		}
		else if(errorListener == ClipListener) {
			listener.arenaAdvConnectorClipDidFailToReceiveAd(clipRequestView, error);
		}
	}
	
	protected int dpToPx(int dp)
	{
	    // Multiplies dp by the display density and truncates toward zero. For example, 468dp at
	    // density 0.75 is 351px.
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);       
	    return px;
	}
	
	protected void updateWebView(final BDArenaAdvWebView webView, final String content, final int prefetchAppend) {
		// Posting to the main-looper handler lets RotationThread load content from its own thread.
		// loadDataWithBaseURL with a null base URL renders the HTML directly, and completion
		// arrives in CustomWebClient.onPageFinished.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
			}
		});
	}
	
	protected String performAdRequestForBanner(int bannerFormat) {
		// Tells the listener a request is starting before the blocking call, then sends the format
		// code as a string. An unknown code notifies the listener with a null view.
		LinearLayout linearLayout = null;
		switch(bannerFormat) {
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
				linearLayout = this.bannerView320x53;
				break;
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
				linearLayout = this.bannerView300x250;
				break;
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
				linearLayout = this.bannerView468x60;
				break;
			case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
				linearLayout = this.bannerView728x90;
				break;
		}
		listener.arenaAdvConnectorWillStartRequestForBannerViewWithParams(linearLayout);
		
		BDParams params = new BDParams();
		params.put("adType", "banner");
		// For example, format 3 is sent as "3" and parsed back with Integer.valueOf in
		// performAdRequestWithParams.
		params.put("bannerFormatString", Integer.valueOf(bannerFormat).toString());
		
		return performAdRequestWithParams(params);
	}
	
	protected String performAdRequestForFullscreenBanner(int bannerFormat) {
		LinearLayout linearLayout = null;
		switch(bannerFormat) {
			case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerSmartphone:
				linearLayout = this.fullscreenSmartphoneBannerView;
				break;
			case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerTablet:
				linearLayout = fullscreenTabletBannerView;
				break;
		}
		// Same start notification as for banners, using the fullscreen callback and adType
		// fullscreen_image.
		listener.arenaAdvConnectorWillStartRequestForFullscreenBannerView(linearLayout);
		
		BDParams params = new BDParams();
		params.put("adType", "fullscreen_image");
		params.put("bannerFormatString", Integer.valueOf(bannerFormat).toString());
		
		return performAdRequestWithParams(params);
	}
	
	// Maps adType to the target views, the in-flight flag and errorListener, sends one get_ad
	// command, and returns the decoded ad text. It returns null after callListener on no ad,
	// disabled ads or exceptions. It returns null with no callback when a banner or fullscreen
	// code matches no view, or when the response string is none of the known values.
	protected String performAdRequestWithParams(BDParams adParams) {
		try {
			// If adParams has no adType, equals throws a NullPointerException, which the handler
			// below reports as 801.
			String adType = (String)adParams.get("adType");
			BDArenaAdvWebView webView = null;
			View adView = null;
			CustomBoolean result = null;
			String bannerFormatString = null;
			
			if(adType.equals("banner")) {
				errorListener = BannerListener;
				bannerFormatString = (String)adParams.get("bannerFormatString");
				switch (Integer.valueOf(bannerFormatString)) {
					case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
						webView = bannerWebView320x53;
						adView = bannerView320x53;
						// A new flag object replaces the field each time. The local result keeps a
						// handle to it so it can be cleared after the exchange.
						isBanner320x53RequestInAction = new CustomBoolean(true);
						result = isBanner320x53RequestInAction;
						break;
					case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
						webView = bannerWebView300x250;
						adView = bannerView300x250;
						isBanner300x250RequestInAction = new CustomBoolean(true);
						result = isBanner300x250RequestInAction;
						break;
					case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
						webView = bannerWebView468x60;
						adView = bannerView468x60;
						isBanner468x60RequestInAction = new CustomBoolean(true);
						result = isBanner468x60RequestInAction;
						break;
					case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
						webView = bannerWebView728x90;
						adView = bannerView728x90;
						isBanner728x90RequestInAction = new CustomBoolean(true);
						result = isBanner728x90RequestInAction;
						break;
				}
			}
			else if(adType.equals("fullscreen_image")) {
				errorListener = FullscreenBannerListener;
				bannerFormatString = (String)adParams.get("bannerFormatString");
				switch (Integer.valueOf(bannerFormatString)) {
					case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerSmartphone:
						webView = fullscreenSmartphoneWebView;
						adView = fullscreenSmartphoneBannerView;
						isFullscreenBannerSmartphoneRequestInAction = new CustomBoolean(true);
						result = isFullscreenBannerSmartphoneRequestInAction;
						break;
					case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerTablet:
						webView = fullscreenTabletWebView;
						adView = fullscreenTabletBannerView;
						isFullscreenBannerTabletRequestInAction = new CustomBoolean(true);
						result = isFullscreenBannerTabletRequestInAction;
						break;
				}
			}
			else if(adType.equals("clip")) {
				errorListener = ClipListener;
				// The clip container is stored for callListener and also lets the request continue
				// past the view check below.
				adView = (View)adParams.get("clipContainerView");
				clipRequestView = (RelativeLayout)adView;
			}
			else if(adType.equals("ghostover")) {
				errorListener = GhostOverListener;
			}
			else if(adType.equals("interstitial")) {
				errorListener = InterstitialListener;
			}
			
			// Banner and fullscreen requests continue only when a matching view was found.
			// GhostOver and interstitial requests need no view.
			if(errorListener == GhostOverListener || errorListener == InterstitialListener || adView != null || webView != null) {
				// environment is live unless BDArenaSettings selects sandbox. Sandbox mode also
				// turns on the SharedPreferences cache below.
				String adApplicationType = "live";
				if(BDArenaSettings.isRunInSandbox()) {
					adApplicationType = "sandbox";
				}
				BDParams params = new BDParams();
				params.put("method", "get_ad");
				
				BDParams httpParams = new BDParams();
				// The access token and the Base64-encoded device fields are added only when the
				// player is authenticated. Otherwise the request is still sent without them, after
				// a log line.
				if(BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated()) {
					httpParams.put("access_token", BDArenaConnectorCore.getInstance().getAccessToken());
					httpParams.put("device_system_name", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceSystemName().getBytes()));
					httpParams.put("device_system_version", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceSystemVersion().getBytes()));
					httpParams.put("device_model", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceModel().getBytes()));
				}
				else {
					BDLogger.d(BDArenaAdvConnector.TAG, "In order to request an ad, the local player needs to be authenticated first.", BDArenaSettings.isEnabledArenaAdvConsoleLog());
				}
				httpParams.put("user_agent", userAgent);
				httpParams.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
				httpParams.put("ad_type", adType);
				httpParams.put("environment", adApplicationType);
				// bannerFormatString stays null for clip, GhostOver and interstitial requests.
				httpParams.put("banner_format", bannerFormatString);
				httpParams.put("app_version", BDUtils.getAppVersion(this.context));
				httpParams.put("app_identifier", BDUtils.getAppPackageName(this.context));
				httpParams.put("sdk_version", "6.0.0");
				httpParams.put("udid", BDUtils.getUniqueDeviceIdentifier());
				httpParams.put("advertising_id", BDUtils.getAdvertisingIdentifier());
				httpParams.put("network_reachability_status", BDConnectivity.getNetworkStatus(context));
				httpParams.put("telephony_radio_access_technology", BDConnectivity.getRadioAccessTechnology(context));
				params.put("params", httpParams);

				String adResponseContent = null;
				// connectToAdv returns 1 only after the greeting matched and the command was
				// written. The reply is then read up to the terminator and the socket is closed,
				// so each request uses one connection.
				if(connectToAdv(params) > 0) {
					adResponseContent = receiver();
					closeConnection();
				}
				// Cleared whether or not a reply arrived, so a failed exchange does not leave the
				// format marked as in flight.
				if(result != null) {
					result.setResult(false);
				}
				if(adResponseContent == null && adApplicationType.equalsIgnoreCase("sandbox")) {
					// For banner format 2 the key is arenadaemon_sandbox_banner_2. Other ad types
					// use one key per type. The cached value was stored already decoded, so it is
					// returned directly.
					String sandboxKey = "arenadaemon_sandbox_" + adType;
					if (adType.equalsIgnoreCase("banner")) {
						sandboxKey = sandboxKey + "_" + bannerFormatString;
					}
					SharedPreferences sp = context.getSharedPreferences("arenadaemon", Context.MODE_PRIVATE);
					adResponseContent = sp.getString(sandboxKey, null);
					if (adResponseContent != null) {
						return adResponseContent;
					}
				}
				// response names the outcome. When it is ad_received, data carries the Base64
				// payload.
				JSONObject adResponse = new JSONObject(adResponseContent);
				String adResponseString = adResponse.getString("response");
				// In sandbox mode, a no-ad reply falls back to the cached copy before reporting
				// 801.
				if(adResponseString == null || adResponseString.equals("no_ad_available")) {
					if(adApplicationType.equalsIgnoreCase("sandbox")) {
						String sandboxKey = "arenadaemon_sandbox_" + adType;
						if (adType.equalsIgnoreCase("banner")) {
							sandboxKey = sandboxKey + "_" + bannerFormatString;
						}
						SharedPreferences sp = context.getSharedPreferences("arenadaemon", Context.MODE_PRIVATE);
						adResponseContent = sp.getString(sandboxKey, null);
						if (adResponseContent != null) {
							return adResponseContent;
						}
					}
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
					error.addParam("description", "No ad available");
					callListener(error);
					return null;
				}
				else if(adResponseString.equals("adv_not_enabled")) {
					BDLogger.d(BDArenaAdvConnector.TAG, "BDArenaConnector : ADV feature is currently not enabled for your application. If you like to activate the ADV feature, please contact us at support@adsupport.example", BDArenaSettings.isEnabledArenaAdvConsoleLog());
					BDArenaError error = new BDArenaError("ArenaErrorDomain", 802);
					error.addParam("description", "Adv not enabled");
					callListener(error);
					return null;
				}
				else if(adResponseString.equals("ad_received")) {
					// new String decodes the bytes with the platform default charset.
					byte[] data = BDBase64.decode(adResponse.getString("data"));
					adResponseContent = new String(data);
					// In sandbox mode each received ad overwrites the cached copy for its key, and
					// later null or no-ad replies fall back to that copy. apply writes in the
					// background.
					if(adApplicationType.equalsIgnoreCase("sandbox")) {
						String sandboxKey = "arenadaemon_sandbox_" + adType;
						if (adType.equalsIgnoreCase("banner")) {
							sandboxKey = sandboxKey + "_" + bannerFormatString;
						}
						SharedPreferences.Editor editor = context.getSharedPreferences("arenadaemon", Context.MODE_PRIVATE).edit();
						editor.putString(sandboxKey, adResponseContent);
						editor.apply();
					}
					return adResponseContent;
				}
			}
		}
		catch (NullPointerException e) {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			callListener(error);
			return null;
		}
		catch (JSONException e) {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			callListener(error);
			return null;
		}
		catch (IOException e) {
			BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			callListener(error);
			return null;
		}
		// Reached when no view matched or the response string is none of the three known values.
		// No callback is made.
		return null;
	}
	
	// A mutable holder for the in-flight flags. setResult(false) on the object a request created
	// also clears the field, unless a later request has already put a new object there.
	protected class CustomBoolean{
		private boolean result;
		public CustomBoolean(boolean result) {
			this.result = result;
		}
		public boolean getResult() {
			return result;
		}
		public void setResult(boolean result) {
			this.result = result;
		}
	}
	
	// One instance per web view, but every instance compares the WebView reference against the six
	// fields to find the slot it belongs to.
	@SuppressWarnings("unused")
	private class CustomWebClient extends WebViewClient{
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Returns true in every case, so the web view never navigates away from the ad. Clicks
			// in the known ad views go to the listener and then open the URL through the core's
			// landing activity.
			if(view == bannerWebView320x53 || view == bannerWebView300x250 || view == bannerWebView468x60 || view == bannerWebView728x90 ||
					view == fullscreenSmartphoneWebView || view == fullscreenTabletWebView) {
				listener.arenaAdvConnectorWillPresentLandingScreen(view);
				BDArenaConnectorCore.getInstance().showAdvAcitivty(url);
			}
	        return true;
	    }
		
		 /**
		  * Maps the failing web view to its container and reports 801 to the banner or fullscreen
		  * failure callback. Other views are ignored.
		  */
		 @Override
		 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			LinearLayout linearLayout = null;
			if(view == bannerWebView320x53 || view == bannerWebView300x250 || view == bannerWebView468x60 || view == bannerWebView728x90) {
				if(view == bannerWebView320x53) linearLayout = bannerView320x53;
				else if(view == bannerWebView300x250) linearLayout = bannerView300x250;
				else if(view == bannerWebView468x60) linearLayout = bannerView468x60;
				else if(view == bannerWebView728x90) linearLayout = bannerView728x90;
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
				error.addParam("description", "No ad available");
				listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(linearLayout, error);
			}
			else if(view == fullscreenSmartphoneWebView || view == fullscreenTabletWebView) {
				if(view == fullscreenSmartphoneWebView) linearLayout = fullscreenSmartphoneBannerView;
				else if(view == fullscreenTabletWebView) linearLayout = fullscreenTabletBannerView;
				BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
				error.addParam("description", "No ad available");
				listener.arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(linearLayout, error);
			}
		 }
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Each finished page consumes one display for the web view's slot before the success
			// callback, so the next canDisplayAdForItem check counts it.
			if(view instanceof BDArenaAdvWebView) {
				BDArenaAdvWebView webView = (BDArenaAdvWebView)view;
				BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, webView.getFrequencyCapSlotIdentifier());
			}
			LinearLayout linearLayout = null;
			if(view == bannerWebView320x53 || view == bannerWebView300x250 || view == bannerWebView468x60 || view == bannerWebView728x90) {
				if(view == bannerWebView320x53) linearLayout = bannerView320x53;
				else if(view == bannerWebView300x250) linearLayout = bannerView300x250;
				else if(view == bannerWebView468x60) linearLayout = bannerView468x60;
				else if(view == bannerWebView728x90) linearLayout = bannerView728x90;
				listener.arenaAdvConnectorDidReceiveAdForBannerView(linearLayout);
			}
			else if(view == fullscreenSmartphoneWebView || view == fullscreenTabletWebView) {
				if(view == fullscreenSmartphoneWebView) {
					linearLayout = fullscreenSmartphoneBannerView;
					listener.arenaAdvConnectorDidReceiveAdForFullscreenBannerView(linearLayout);
				}
				else if(view == fullscreenTabletWebView) {
					linearLayout = fullscreenTabletBannerView;
					listener.arenaAdvConnectorDidReceiveAdForFullscreenBannerView(linearLayout);
				}
			}
		}
	}
	
	// Loops until isCanceled. When the core exists, the player is authenticated and rotation is
	// active, it walks formats 1 to 4 and requests each one that has rotation enabled, is not in
	// flight and passes capping, then sleeps ten seconds. Otherwise it sleeps one second and
	// checks again. Requests run on this thread, so a slow reply delays the rest of the pass.
	protected class RotationThread extends Thread {
		@Override
		public void run() {
			// These numbers must match the BDArenaAdvBannerFormat codes used in the switch below.
			int[] bannerFormats = new int[] { 1, 2, 3, 4 };
			BDArenaAdvWebView webView = null;
			LinearLayout linearLayout = null;
			CustomBoolean result = null;
			boolean isRotationOptionActivatedForCurrentBannerFormat = false;
			int prefetchTimeInterval = 0;
			while(isCanceled == false) {
				if(BDArenaConnectorCore.getInstance() != null && BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() && isRotationActive) {
					for (int bannerFormat : bannerFormats) {
						// Reset on each iteration so a value from the previous format cannot carry
						// over.
						webView = null;
						linearLayout = null;
						result = null;
						switch (bannerFormat) {
							case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53:
								webView = bannerWebView320x53;
								linearLayout = bannerView320x53;
								if(isBanner320x53RequestInAction != null)
									result = isBanner320x53RequestInAction;
								isRotationOptionActivatedForCurrentBannerFormat = isRotationForBanner320x53Enabled;
								prefetchTimeInterval = 320;
								break;
							case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250:
								webView = bannerWebView300x250;
								linearLayout = bannerView300x250;
								if(isBanner300x250RequestInAction != null)
									result = isBanner300x250RequestInAction;
								isRotationOptionActivatedForCurrentBannerFormat = isRotationForBanner300x250Enabled;
								prefetchTimeInterval = 300;
								break;
							case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60:
								webView = bannerWebView468x60;
								linearLayout = bannerView468x60;
								if(isBanner468x60RequestInAction != null)
									result = isBanner468x60RequestInAction;
								isRotationOptionActivatedForCurrentBannerFormat = isRotationForBanner468x60Enabled;
								prefetchTimeInterval = 468;
								break;
							case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90:
								webView = bannerWebView728x90;
								linearLayout = bannerView728x90;
								if(isBanner728x90RequestInAction != null)
									result = isBanner728x90RequestInAction;
								isRotationOptionActivatedForCurrentBannerFormat = isRotationForBanner728x90Enabled;
								prefetchTimeInterval = 728;
								break;
						}
						// A format with a request in flight is skipped for this pass, not waited
						// on.
						if(result == null || (Boolean)result.getResult() == false) {
							if(isRotationOptionActivatedForCurrentBannerFormat == true) {
								if(webView != null) {
									if(BDArenaFrequencyCapManager.canDisplayAdForItem(context, webView.getFrequencyCapSlotIdentifier()) == false) {
										BDArenaError error = new BDArenaError("ArenaErrorDomain", 804);
										error.addParam("description", "Blocked by frequency capping rules");
										// A capped format reports 804 on every ten-second pass for
										// as long as it stays capped.
										listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(linearLayout, error);
										continue;
									}
								}
								String content = performAdRequestForBanner(bannerFormat);
								if(content != null) {
									String baseContent = String.format(BannerHtmlBaseContentString, webView.getLayoutParams().width, content);
									updateWebView(webView, baseContent, prefetchTimeInterval);
								}
							}
						}
					}
					try {
						// The ten seconds are counted after the last request of the pass returns,
						// so the real interval grows with server latency.
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						
					}
				}
				else {
					try {
						// Idle polling interval while rotation is off or the player is not
						// authenticated.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						
					}
				}
			}
		}
	}
	
	// Registered on the Application during a GhostOver request. Only pause and resume are acted
	// on; they keep ghostOverActivity pointed at the resumed activity, or null.
	@SuppressLint("NewApi")
	private class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
		/**
		 * The activity passed to requestGhostOverAd. It is kept so the same Application can
		 * unregister this listener later.
		 */
		public Activity startActivity;
		
		public ActivityLifecycleListener(Activity startActivity) {
			this.startActivity = startActivity;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
			BDArenaGhostOver.log(TAG, "Activity paused: " + activity.getLocalClassName());
			// Cleared on pause, so getGhostOverActivity returns null until another activity
			// resumes.
			ghostOverActivity = null;
		}

		@Override
		public void onActivityResumed(Activity activity) {
			BDArenaGhostOver.log(TAG, "Activity resumed: " + activity.getLocalClassName());
			// Any resumed activity of the app becomes the GhostOver target, not just the one the
			// request started from.
			ghostOverActivity = activity;
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			
		}

		@Override
		public void onActivityStarted(Activity activity) {
			
		}

		@Override
		public void onActivityStopped(Activity activity) {
			
		}
	}
	
	protected int connectToAdv(BDParams params) {
		// Opens a socket, waits up to 30 seconds for the greeting, and sends the command only when
		// the first read equals the exact welcome text with its trailing newline. Returns 1 on
		// success and -1 otherwise, closing the connection on every failure.
		int nextTryPort = port;
		
		String nextTryHost = host;
		
		// nextTryHost and nextTryPort start equal to host and port and are never reassigned. After
		// a greeting mismatch the loop condition is false, so the method logs server overloaded
		// and returns -1.
		do {
			try {
				socket = new Socket(nextTryHost, nextTryPort);
				// The 30-second timeout also applies to every later read on this socket, including
				// those in receiver.
				socket.setSoTimeout(30 * 1000);
				out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				char[] data = new char[1024];
				// The greeting must arrive in a single read of at most 1024 chars. A greeting
				// split across two reads does not match.
				int bytesRead = in.read(data, 0, data.length);
				if (bytesRead == -1) {
					closeConnection();
					return -1;
				}
				String readString = new String(data, 0, bytesRead);
				if (readString.equals("welcome to arena adv\n")) {
					BDLogger.d(BDArenaAdvConnector.TAG, "response received -> " + readString, BDArenaSettings.isEnabledArenaAdvConsoleLog());
					if(sender(params.getJSONObject().toString()) == -1) {
						closeConnection();
						return -1;
					}
					return 1;
				} 
				closeConnection();
			} catch (UnknownHostException e) {
				closeConnection();
				return -1;
			} catch (SocketTimeoutException e) {
				closeConnection();
				return -1;
			} catch (IOException e) {
				closeConnection();
				return -1;
			} catch (JSONException e) {
				closeConnection();
				return -1;
			}
		} while (port != nextTryPort);
		BDLogger.d(BDArenaAdvConnector.TAG, "server overloaded", BDArenaSettings.isEnabledArenaAdvConsoleLog());
		return -1;
	}
	
	protected void disconnect(){
		// Only turns rotation off. It does not close a socket or end the rotation thread.
		isRotationActive = false;
	}
	
	protected int sender(String cmd) {
		// Returns -2 for a null command, -1 when no connection is open or the write fails, and 0
		// after writing the command and the carriage-return terminator and flushing.
		if(cmd == null) {
			return -2;
		}
		if (socket == null || out == null) {
			return -1;
		}
		BDLogger.d(BDArenaAdvConnector.TAG, "request sent -> " + cmd, BDArenaSettings.isEnabledArenaAdvConsoleLog());
		try {
			out.write(cmd);
			out.write(lineSeparator);
			out.flush();
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}
	
	protected String receiver() {
		// Accumulates 512-char reads until the carriage-return terminator appears, then returns
		// the text before it and drops anything after. A closed stream, an I/O error such as the
		// 30-second timeout, or a null reader gives null.
		char[] data = new char[512];
		String str = "";
		int bytesRead;
		do {
			try {
				bytesRead = in.read(data, 0, data.length);
			}
			catch (NullPointerException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
			// Connection closed before a complete response arrived
			if (bytesRead == -1)
				break;
			str += new String(data, 0, bytesRead);
			// Searches the whole accumulated text, so a terminator that arrives in a later chunk
			// is still found.
			int endIndex = str.indexOf(lineSeparator);
			if (endIndex != -1) {
				str = str.substring(0, endIndex);
				BDLogger.d(BDArenaAdvConnector.TAG, "response received -> " + str, BDArenaSettings.isEnabledArenaAdvConsoleLog());
				return str;
			}
		} while (true);
		return null;
	}
	
	protected void closeConnection() {
		// Closes the writer, reader and socket in that order and clears each field, so sender sees
		// no open connection afterwards.
		try {
			if (out != null) {
				out.close();
				out = null;
			}
			if (in != null) {
				in.close();
				in = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected BDArenaAdvConnector(Context context, BDArenaAdvConnectorListener listener) {
		// Stores only the settings and the listener. All view and thread setup is posted to the
		// main looper, so the connector cannot serve requests until that runnable runs.
		this.port = BDArenaSettings.getArenaAdvPort();
		this.host = BDArenaSettings.getArenaAdvHost();
		this.listener = listener;
		// A Handler on the main looper, so init runs on the UI thread whatever thread calls the
		// constructor.
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				init(context);
			}
		});
	}
	
	// The container getters return the views created in init, or null if called before it has run.
	public LinearLayout getBannerViewForFormat300x250() {
		return bannerView300x250;
	}
	
	public LinearLayout getBannerViewForFormat320x53() {
		return bannerView320x53;
	}
	
	public LinearLayout getBannerViewForFormat468x60() {
		return bannerView468x60;
	}
	
	public LinearLayout getBannerViewForFormat728x90() {
		return bannerView728x90;
	}
	
	public LinearLayout getFullscreenSmartphoneBannerView() {
		return fullscreenSmartphoneBannerView;
	}
	
	public LinearLayout getFullscreenTabletBannerView() {
		return fullscreenTabletBannerView;
	}
	
	// Returns the activity last resumed while the GhostOver lifecycle listener was registered, or
	// null after a pause.
	protected Activity getGhostOverActivity() {
		return ghostOverActivity;
	}
}
