/*
 * A WebView set up to host display ad markup: transparent, without scroll bars or zoom, with
 * JavaScript on and caching off, and hidden until shown. Page events go to one
 * OISdisplayWebViewClient created here and exposed through getClient, where listeners are
 * attached. close wipes content, cache and history and hides the view again, and placeTo sizes it
 * inside a RelativeLayout parent.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class OISdisplayAdView extends WebView {

    private OISdisplayWebViewClient client;

    public OISdisplayAdView(Context context) {
        super(context);
        init();
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        client = new OISdisplayWebViewClient();

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        setBackgroundColor(0x00000000);
        setBackgroundDrawable(null);

    	
    	//disable hardware acceleration
    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
    		try {
            	// Reflection lets this call build against older API levels; any failure leaves the
            	// default layer type in place.
            	final java.lang.reflect.Method method = View.class.getMethod("setLayerType", int.class, Paint.class);
            	method.invoke(this, 1, new Paint());
            } catch (final Exception mException) {
            }
    	}
        
        setPadding(0, 0, 0, 0);
        setId(222);

        WebSettings s = this.getSettings();
        s.setJavaScriptEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setLoadsImagesAutomatically(true);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setAppCacheEnabled(false);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks page console messages as handled, so the client does
                // nothing more with them.
                return true;
            }
        });
        setWebViewClient(client);
        setClickable(true);

        setVisibility(View.GONE);
    }

    public void close() {
        // Skipped when the view is already GONE, so repeated calls do no extra work.
        if (getVisibility() != View.GONE) {
            clearView();
            clearCache(true);
            clearHistory();
            clearFocus();

            setVisibility(View.GONE);
        }
    }

    public OISdisplayWebViewClient getClient() {
        return client;
    }

    public void placeTo(int width, int height, int addOffsetX, int addOffsetY, boolean shouldResize) {
    	// The view gets width by height, a top margin of addOffsetY and a left margin of 0; these
    	// params apply only under a RelativeLayout parent.
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
    	lp.leftMargin = 0;
        lp.topMargin = addOffsetY;
        setLayoutParams(lp);
    }

    public interface TouchListener {
        public void onTouch();
    }
}
