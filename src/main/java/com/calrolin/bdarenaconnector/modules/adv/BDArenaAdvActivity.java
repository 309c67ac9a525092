/*
 * Full-screen web view for an ad landing page; without a "url" extra it shows an empty page. A
 * static flag reports whether an instance is between onCreate and onDestroy.
 */
package com.calrolin.bdarenaconnector.modules.adv;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the landing page of a clicked ad (extra "url") in a full-screen web view.
 */
public class BDArenaAdvActivity extends Activity {

	private static boolean running = false;

	public static boolean isRunning() {
		return running;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		running = true;
		WebView webView = new WebView(this);
		// Setting a WebViewClient keeps link navigation inside this view instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		String url = getIntent().getExtras() != null ? getIntent().getExtras().getString("url") : null;
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	protected void onDestroy() {
		running = false;
		super.onDestroy();
	}
}
