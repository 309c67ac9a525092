/*
 * Requests custom-format banner ads and shows them in web views added to a caller's layout.
 * requestCustomBannerWithFormat maps the format to a size, builds and attaches a BDArenaAdvWebView
 * on the calling thread, then starts AdvRequestBannerInViewWithFormat. That worker calls
 * performAdRequestWithParams off the calling thread and passes any returned markup to
 * updateWebView. performAdRequestWithParams builds a get_ad request, exchanges it through the
 * parent's connectToAdv, receiver and closeConnection, and turns the server's answer into ad HTML
 * or listener errors 801 and 802. CustomWebClient then reports load success or failure for that
 * layout and routes clicked links to the ad activity.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDConnectivity;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** This class handles the Arena adv service. */
public class BDArenaCustomAdvConnector extends BDArenaAdvConnector
{
    protected static final String TAG = "BDArenaCustomAdvConnector";
    
    /**
     * Background worker for one banner request; it holds the layout and web view so the result
     * lands in the view that requestCustomBannerWithFormat just attached.
     */
    private class AdvRequestBannerInViewWithFormat extends Thread
	{
    	private LinearLayout targetView;
    	private BDArenaAdvWebView targetWebView; 
    	/**
    	 * Format width in dp (320, 300, 468 or 728), passed on to updateWebView.
    	 */
    	private int bannerWidth;
    	
    	public AdvRequestBannerInViewWithFormat(LinearLayout targetView, BDArenaAdvWebView targetWebView, int bannerWidth)
    	{
    		this.targetView = targetView;
    		this.targetWebView = targetWebView;
    		this.bannerWidth = bannerWidth;
    	}
    	
    	@Override
    	public void run()
    	{
    		listener.arenaAdvConnectorWillStartRequestForBannerViewWithParams(targetView);
    		BDParams dataParams = new BDParams();
    		dataParams.put("adType", "banner");
    		// Reads the connector's shared bannerFormat field when the thread runs, not a value
    		// captured when the worker was built; the server receives it as a decimal string such
    		// as "2".
    		dataParams.put("bannerFormatString", Integer.valueOf(bannerFormat).toString());
	    	dataParams.put("targetView", targetView);
	    	dataParams.put("targetWebView", targetWebView);
			String adContent = performAdRequestWithParams(dataParams);
			
			// A null result means no ad or an error, and any error has already gone to
			// callListener, so nothing more happens here.
			if (adContent != null)
			{
				// Fills the inherited HTML template with the web view's layout width and the
				// decoded ad markup; the width is in pixels because it came from dpToPx.
				adContent = String.format(BannerHtmlBaseContentString, targetWebView.getLayoutParams().width, adContent);
				updateWebView(targetWebView, adContent, bannerWidth);
			}
    	}
	}
    
    protected BDArenaCustomAdvConnector(Context context, BDArenaAdvConnectorListener listener) {
    	super(context, listener);
    }
    
    /**
     * Returns without adding a view or calling the listener when bannerLayout is null or the
     * format is not 1 to 4. It creates a web view and adds it to bannerLayout, so it must run on
     * the UI thread; only the network request runs on a new thread.
     */
    public void requestCustomBannerWithFormat(LinearLayout bannerLayout, int bannerFormat)
    {
    	int bannerWidth = 0;
    	if (bannerLayout == null) return;
    	
    	// Stored in a field rather than handed to the worker, so a later call replaces the value
    	// an earlier worker may still read.
    	this.bannerFormat = bannerFormat;
    	
    	switch (this.bannerFormat) {
			case 1:
				bannerWidth = 320;
				break;
			case 3:
				bannerWidth = 468;
				break;
			case 2:
				bannerWidth = 300;
				break;
			case 4:
				bannerWidth = 728;
				break;
			default:
				return; // in case the given banner format isn't valid
		}
    	
    	BDArenaAdvWebView targetWebView = new BDArenaAdvWebView(context);
		targetWebView.setWebViewClient(new CustomWebClient(bannerLayout));
		LinearLayout.LayoutParams layoutParams = null;
		
		// Sizes follow the same codes: 1 is 320x53, 2 is 300x250, 3 is 468x60 and 4 is 728x90 dp.
		// The default here is never reached because the first switch has already returned.
		switch (bannerFormat)
		{
			case 1:
				layoutParams = new LinearLayout.LayoutParams(dpToPx(320), dpToPx(53));
				break;
			case 2:
				layoutParams = new LinearLayout.LayoutParams(dpToPx(300), dpToPx(250));
				break;
			case 3:
				layoutParams = new LinearLayout.LayoutParams(dpToPx(468), dpToPx(60));
				break;
			case 4:
			
				layoutParams = new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90));
				break;
			
			default:
				/* can't show banner */
				return;
		}
		
		targetWebView.setLayoutParams(layoutParams);
		// The empty web view is attached now, before any ad arrives; the worker later loads
		// content into this same instance.
		bannerLayout.addView(targetWebView);
		new AdvRequestBannerInViewWithFormat(bannerLayout, targetWebView, bannerWidth).start();
    }
    
    /**
     * Returns the Base64-decoded ad markup only when the server answers ad_received. Every other
     * path returns null, and most of them first send error 801 or 802 to callListener.
     */
    @Override
    protected String performAdRequestWithParams(final BDParams dataParams)
    {
    	try {
			String adType = (String) dataParams.get("adType");
			String bannerFormatString = (String) dataParams.get("bannerFormatString");
			LinearLayout targetView = (LinearLayout) dataParams.get("targetView");
			BDArenaAdvWebView targetWebView = (BDArenaAdvWebView) dataParams.get("targetWebView");
			// Records 2, 0 or 1 for clip, banner or fullscreen_image in the inherited
			// errorListener field before any error can be reported; an unknown type leaves the
			// field unchanged. A null adType throws here and ends as error 801.
			if (adType.equals("clip")) {
				errorListener = 2;
			} else if (adType.equals("banner")) {
				errorListener = 0;
			} else if (adType.equals("fullscreen_image")) {
				errorListener = 1;
			}
			
			// Returns null with no listener call when neither view was supplied.
			if (targetView == null && targetWebView == null) {
				return null;
			}
	
	    	String environment = "live";
	    	if (BDArenaSettings.isRunInSandbox())
	    		environment = "sandbox";
			
	    	BDParams adparams = new BDParams();
	    	adparams.put("method", "get_ad");
			BDParams requestParams = new BDParams();
			// Without an authenticated player the token and the Base64-encoded device fields are
			// left out, but the request is still sent.
			if (BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated())
			{
				requestParams.put("access_token", BDArenaConnectorCore.getInstance().getAccessToken());
				requestParams.put("device_system_name", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceSystemName().getBytes()));
				requestParams.put("device_system_version", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceSystemVersion().getBytes()));
				requestParams.put("device_model", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceModel().getBytes()));
			}
			else {
				BDLogger.d(TAG, "In order to request an ad, the local player needs to be authenticated first.", 
						BDArenaSettings.isEnabledArenaAdvConsoleLog());
			}
	    	requestParams.put("user_agent", userAgent);
			requestParams.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
			requestParams.put("ad_type", adType);
			requestParams.put("environment", environment);
			requestParams.put("banner_format", bannerFormatString);
			requestParams.put("app_version", BDUtils.getAppVersion(context));
			requestParams.put("app_identifier", BDUtils.getAppPackageName(context));
			requestParams.put("sdk_version", "6.0.0");
			requestParams.put("udid", BDUtils.getUniqueDeviceIdentifier());
			requestParams.put("advertising_id", BDUtils.getAdvertisingIdentifier());
			requestParams.put("network_reachability_status", BDConnectivity.getNetworkStatus(context));
			requestParams.put("telephony_radio_access_technology", BDConnectivity.getRadioAccessTechnology(context));
			adparams.put("params", requestParams);
			
			JSONObject jsonObject = null;
			BDArenaError arenaError = null;
			String response = null;
			
			/* connect to the server. */
			if (connectToAdv(adparams) > 0)
			{
				response = receiver();
				closeConnection();
			}
			
			jsonObject = new JSONObject(response);
			String error = jsonObject.getString("response");
			// getString throws JSONException rather than returning null when the key is missing,
			// so that case also ends as error 801 in the catch block.
			if (error == null || error.equals("no_ad_available")) {
				/* no ad for the given player and banner format */
				arenaError = new BDArenaError("ArenaErrorDomain", 801);
				arenaError.addParam("description", "No ad available");
				callListener(arenaError);
				return null;
			} else if (error.equals("adv_not_enabled")) {
				/* adv feature is not enabled for your application */
				BDLogger.d(TAG, "BDArenaConnector : ADV feature is currently not enabled for your application. If you like to activate the ADV feature, please contact us at support@sdkvendor.example", 
						BDArenaSettings.isEnabledArenaAdvConsoleLog());
				arenaError = new BDArenaError("ArenaErrorDomain", 802);
				arenaError.addParam("description", "Adv not enabled");
				callListener(arenaError);
				return null;
			} else if (error.equals("ad_received")) {
				/* decoding the ad data */
				return new String(BDBase64.decode(jsonObject.getString("data")));
			}
				
			// Any other response value returns null without notifying the listener.
			return null;
	    } catch(NullPointerException e) {
	    	BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			callListener(error);
	    } catch (JSONException e) {
	    	BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			callListener(error);
		} catch (IOException e) {
	    	BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			callListener(error);
		}
		
		return null;
    }
    
    /** Web client class to handle custom banner ads */
    private class CustomWebClient extends WebViewClient {
    	private LinearLayout bannerView;
    	
		public CustomWebClient(LinearLayout bannerView) {
			this.bannerView = bannerView;
		}
		
    	@Override
        public void onPageFinished(WebView view, String url) {
    		listener.arenaAdvConnectorDidReceiveAdForBannerView(bannerView);
        }
    	
    	@Override
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    		BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
    		error.addParam("description", "No ad available");
    		listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(bannerView, error);
    	}
    	
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			listener.arenaAdvConnectorWillPresentLandingScreen(view);
			BDArenaConnectorCore.getInstance().showAdvAcitivty(url);
			// Returning true keeps the web view from loading the link itself; the landing URL
			// opens through showAdvAcitivty instead.
			return true;
		}
    }
}
