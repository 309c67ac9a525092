/*
 * Forwards page-start and page-finish events from a WebView to one optional listener, and lets
 * every URL load inside the WebView.
 */
package com.peltevel.android.view;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OISwebViewClient extends WebViewClient {

	public interface ClientListener {
		void onFinish();
        void onStart();
	}

	private ClientListener cListener;

    @Override
    public void onPageFinished(WebView view, String URL) {
        super.onPageFinished(view, URL);

        // With no listener set, the events are simply dropped.
        if (cListener != null)
		    cListener.onFinish();
    }

    @Override
    public void onPageStarted(WebView view, String URL, Bitmap favicon) {
        super.onPageStarted(view, URL, favicon);

        if (cListener != null)
		    cListener.onStart();
    }

	public void setClientListener(ClientListener listener) {
		cListener = listener;
	}

	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) { 
        // The WebView handles all navigation itself.
        return false;
    }
}
