/*
 * Countdown bar: a background view and a progress strip sit under a text view, and both are sized
 * from the text view's current width and height. setProgress and onSizeChanged recompute those
 * sizes, and placeTo pins all three children to the parent's top or bottom edge. The view starts
 * invisible, so the caller has to show it.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OIScountdownView extends RelativeLayout {

	private View backgroundView;
	private int progress = 0;
	private View progressView;
	private TextView textView;

	public OIScountdownView(Context context) {
		super(context);
		// Background.
		backgroundView = new View(context);
		addView(backgroundView);
		// Progress bar.
		progressView = new View(context);
		progressView.setVisibility(View.INVISIBLE);
		addView(progressView);
		// Text.
		textView = new TextView(context);
		addView(textView);

		setVisibility(View.INVISIBLE);
		updateBackground();
		updateProgress();
	}

	private void updateProgress() {
		LayoutParams params = (LayoutParams) progressView.getLayoutParams();
		if (progress > 0) {
			// Progress is a percentage of the text width, e.g. width 300 and progress 40 give a
			// 120 px strip; there is no upper clamp, so values above 100 draw wider than the text.
			params.width = (int) Math.round(textView.getWidth() / 100.0 * progress);
			progressView.setVisibility(View.VISIBLE);
		} else {
			progressView.setVisibility(View.INVISIBLE);
		}
		params.height = textView.getHeight();
		progressView.setLayoutParams(params);
	}

	public View getBackgroundView() {
		return backgroundView;
	}

	public View getProgressView() {
		return progressView;
	}

	public TextView getTextView() {
		return textView;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The text view is stretched to the new width first so the background and strip follow it.
		textView.setWidth(w);
		updateBackground();
		updateProgress();
	}

	public void placeTo(String position) {
		LayoutParams textViewParams = ((LayoutParams) textView.getLayoutParams());
		LayoutParams progressParams = ((LayoutParams) progressView.getLayoutParams());
		LayoutParams backgroundParams = ((LayoutParams) backgroundView.getLayoutParams());
		int placement = 0;

		// Any other value, including an unknown string, aligns to the bottom; a null position
		// throws.
		if (position.equals("top")) {
			placement = RelativeLayout.ALIGN_PARENT_TOP;
		} else {
			placement = RelativeLayout.ALIGN_PARENT_BOTTOM;
		}

		textViewParams.addRule(placement);
		progressParams.addRule(placement);
		backgroundParams.addRule(placement);

		textView.setLayoutParams(textViewParams);
		progressView.setLayoutParams(progressParams);
		backgroundView.setLayoutParams(backgroundParams);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		updateProgress();
	}

	public void updateBackground() {
		LayoutParams params = (LayoutParams) backgroundView.getLayoutParams();
		params.height = textView.getHeight();
		params.width = textView.getWidth();
		backgroundView.setLayoutParams(params);
	}
}
