/*
 * Hosts the HTML of a linear image ad in a transparent WebView that starts invisible, so the
 * caller must make it visible once content is in. Only an UP touch with a listener set is consumed
 * and reported; every other event goes to the WebView.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * Shows a linear image ad (HTML loaded by OISlinearController); a tap is reported once.
 */
public class OISlinearImageView extends WebView {

	public interface TouchListener {
		void onTouch();
	}

	private TouchListener touchListener;

	public OISlinearImageView(Context context) {
		super(context);
		// Scripts in the ad HTML need JavaScript; the zero colour makes the background
		// transparent.
		getSettings().setJavaScriptEnabled(true);
		setBackgroundColor(0);
		setVisibility(View.INVISIBLE);
	}

	public void setTouchListener(TouchListener listener) {
		touchListener = listener;
	}

	public void setDimensions(int width, int height, int offsetX, int offsetY) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = offsetX;
		params.topMargin = offsetY;
		setLayoutParams(params);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && touchListener != null) {
			touchListener.onTouch();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
