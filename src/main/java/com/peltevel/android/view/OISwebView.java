/*
 * A WebView that loads click-through URLs in place and carries its own close button as a child
 * view. Closing stops loading and tells the close listener but leaves visibility alone; the owner
 * hides the view with hide.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * In-app browser for click-throughs, with a close button in its corner.
 */
public class OISwebView extends WebView {

	public interface CloseListener {
		void onClose();
	}

	private CloseListener closeListener;

	public OISwebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this view instead of handing it to
		// another app.
		setWebViewClient(new WebViewClient());
		OIScloseButtonView closeButton = new OIScloseButtonView(context);
		closeButton.setVisibility(View.VISIBLE);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		addView(closeButton);
	}

	public void setCloseListener(CloseListener listener) {
		closeListener = listener;
	}

	/** Opens the click-through URL */
	public void touch(String url) {
		setVisibility(View.VISIBLE);
		loadUrl(url);
	}

	public void close() {
		stopLoading();
		if (closeListener != null) {
			closeListener.onClose();
		}
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
