/*
 * A transparent WebView for overlay ads that starts hidden. placeTo scales the ad to fit both the
 * host width and a fifth of the host height, centres it horizontally and pins it to the top or
 * bottom. show loads the content as a stretched image URL, inline HTML or script, or an iframe
 * URL, then makes the view visible. Finger-lift touches go to the listener set through
 * setTouchListener, and every key press is swallowed.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.peltevel.android.utils.OIShttp;

import java.lang.reflect.Method;
import java.net.URI;

public class OISoverlayAdView extends WebView {
	
	private TouchListener tListener;
	private OISwebViewClient client;

	public interface TouchListener {
		void onTouch();
	}

	public OISoverlayAdView(Context context) {
		super(context);
		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setBackgroundColor(0x00000000);
		setBackgroundDrawable(null);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				// Switches to a software layer through reflection. Any failure is ignored, so the
				// view keeps its default layer.
				Method m = View.class.getMethod("setLayerType", int.class, Paint.class);
				m.invoke(this, View.LAYER_TYPE_SOFTWARE, new Paint());
			} catch (Exception e) {}
		}

		setPadding(0, 0, 0, 0);
		setId(222);

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);

        client = new OISwebViewClient();
        setWebViewClient(client);
        setClickable(true);
        setVisibility(View.GONE);
	}

	@Override 
  public boolean onKeyDown(int code, KeyEvent event) { 
    return true;
  }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (tListener != null)
			     tListener.onTouch();
        }

        // super is never called, so the page itself receives no touch input. Only the listener
        // reacts, and only on ACTION_UP.
        return true;
	}

	public void placeTo(int wvWidth, int wvHeight, int adWidth, int adHeight, String position) {
		int maxHeight = (int)Math.round(wvHeight / 5.0);

		// scale to fit both the full width and a fifth of the height
		double ratio = (double)wvWidth / (double)adWidth;
		if ( ((double)maxHeight / (double)adHeight) < ratio) {
			ratio = (double)maxHeight / (double)adHeight;
		}
		// Example: a 1080x1920 host and a 320x50 ad give maxHeight 384. Ratio 1080/320 = 3.375 is
		// below 384/50 = 7.68, so it is kept, and the ad becomes 1080x169.
		adWidth = (int)Math.round(adWidth * ratio);
		adHeight = (int)Math.round(adHeight * ratio);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adWidth, adHeight);

		int xMin = 0;
		int xMax = wvWidth - adWidth;
		// Centres horizontally using half of the leftover width. In the example above this is
		// round(0/2) = 0.
		int newX = (int)Math.round((xMax - xMin) / 2.0);
		params.leftMargin = newX;

		int yMin = 0;
		int yMax = wvHeight - adHeight;
		// Any position other than "top" pins the ad to the bottom edge (1920 - 169 = 1751 in the
		// example). position must not be null.
		int newY = yMax;

		if (position.equals("top")) {
			newY = yMin;
		}

		params.topMargin = newY;
		setLayoutParams(params);
	}

	public void setTouchListener( TouchListener listener ){
		tListener = listener;
	}

	public void show(String source, String type, String mimeType) {
		String newSource = source;

		// A StaticResource whose source does not parse as a URI is treated as inline content. It
		// is wrapped in a script tag when the MIME type is JavaScript, and placed as plain body
		// HTML otherwise.
		if (type.equals("StaticResource")) {
		    try {
		        new URI(source).toString();
		    } catch (Exception e) {
		        type = "HTMLResource";

		        if (mimeType.startsWith("application/x-javascript") || mimeType.startsWith("application/javascript")) {
		            newSource = "<html><head></head><body style=\"margin: 0px; padding: 0px;\"><script type='text/javascript'>" + source + "</script></body></html>";
		        } else {
		            newSource = "<html><head></head><body style=\"margin: 0px; padding: 0px;\">" + source + "</body></html>";
		        }
		    }
		}

		try {
			if (type.equals("StaticResource")) {
				// A source that parses as a URI is shown as an img stretched to fill the whole
				// view.
				newSource = "<html><body style=\"margin:0px; padding:0px;\"><img src=\"" + OIShttp.setPlaceholder(newSource) + "\"  style=\"width:100%; height:100%;\"></body></html>";
                loadDataWithBaseURL("", newSource, "text/html", "utf-8", "");
		    } else if (type.equals("HTMLResource")) {
		    	loadDataWithBaseURL("", newSource, "text/html", "utf-8", "");
		    } else if (type.equals("IFrameResource")) {
		    	// Any other type value loads nothing, but the view is still made visible below.
		    	loadUrl(OIShttp.setPlaceholder(newSource));
		    }
		} catch (Exception e) {
			setVisibility(View.GONE);
		}

		setVisibility(View.VISIBLE);
	}
}
