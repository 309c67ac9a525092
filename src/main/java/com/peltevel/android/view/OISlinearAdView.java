/*
 * A VideoView for linear video ads that sizes itself inside a holder area and reports playback and
 * touch events. The caller gives the holder size and offsets through setDimensions and the video's
 * size through setMediaDimensions; onMeasure combines them with the display mode to pick the
 * measured size and the margins that place the video in the holder. start, pause, completion and
 * regained window focus go to the StateListener, and a finger lift to the TouchListener.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class OISlinearAdView extends VideoView {
	private int addOffsetX = 0;
	private int addOffsetY = 0;
	private int holderWidth = 0;
	private int holderHeight = 0;
	private int mediaWidth = 0;
	private int mediaHeight = 0;
	private boolean resizeable = true;

	private DisplayMode screenMode = DisplayMode.ORIGINAL_SCALED;

	private StateListener sListener;
	private TouchListener tListener;

	public OISlinearAdView(Context context) {
		super(context);
		init();
		addListener();
	}

	private void addListener() {

		// add TouchListener
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				// Only the lift of a touch is reported, and returning true consumes every touch
				// event on this view.
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					if (tListener != null) {
						tListener.onTouch();
					}
				}
				return true;
			}
		});
		// add CompletionListener
		setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (sListener != null) {
					sListener.onFinish();
				}
			}
		});
	}

	private void init() {
		// Field initializers run before the constructor body, so resizeable is still true here and
		// these zero values are stored.
		setDimensions(0, 0, 0, 0);
		setClickable(true);
		bringToFront();
		setVisibility(View.INVISIBLE);
		setId(111);
	}

	public boolean isResizeable() {
		return resizeable;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int newWidth = this.holderWidth;
		int newHeight = this.holderHeight;
		// Margins to center video view.
		int mX, mY;
		// Scale media size.
		// (only works if media size is already there)
		if (this.holderWidth > 0 && this.holderHeight > 0 && this.mediaWidth > 0 && this.mediaHeight > 0) {
			mX = 0;
			mY = 0;
			// Aspect fit.
			if (this.screenMode == DisplayMode.ORIGINAL_SCALED) {
				// Width is bigger.
				if ((double) this.holderWidth / (double) this.holderHeight <= (double) this.mediaWidth / (double) this.mediaHeight) {
					newWidth = this.holderWidth;
					double scaledReverseFactor = (double) this.mediaHeight / (double) this.mediaWidth;
					newHeight = (int) Math.round((double) this.holderWidth * scaledReverseFactor);
					// Center Y.
					mY = Math.round((this.holderHeight - newHeight) / 2);
				}
				// Height is bigger.
				else {
					// E.g. a 1280x720 holder with 640x480 media: width round(720*1.333) = 960,
					// height 720, left margin (1280-960)/2 = 160.
					double scaledFactor = (double) this.mediaWidth / (double) this.mediaHeight;
					newWidth = (int) Math.round((double) this.holderHeight * scaledFactor);
					newHeight = this.holderHeight;
					// Center X.
					mX = Math.round((this.holderWidth - newWidth) / 2);
				}
			}
			// Resize holder (no aspect fit).
			else if (this.screenMode == DisplayMode.SCALED_NOASPECT) {
				newWidth = this.holderWidth;
				newHeight = this.holderHeight;
			}
			// Original media size.
			else if (this.screenMode == DisplayMode.ORIGINAL_UNSCALED) {
				newWidth = this.mediaWidth;
				newHeight = this.mediaHeight;
			}
			// No display mode set.
			else {
				// A null display mode gives a 1x1 view placed at the offsets alone.
				newWidth = 1;
				newHeight = 1;
			}
			// Resize.
			((RelativeLayout.LayoutParams) this.getLayoutParams()).leftMargin = mX + addOffsetX;
			((RelativeLayout.LayoutParams) this.getLayoutParams()).topMargin = mY + addOffsetY;
			setLayoutParams(getLayoutParams());
		}
		setMeasuredDimension(newWidth, newHeight);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		if (hasWindowFocus && sListener != null)
			sListener.onFocus();
	}

	@Override
	public void pause() {
		super.pause();
		if (sListener != null)
			sListener.onPause();
	}

	public void setDimensions(int holderWidth, int holderHeight, int addOffsetX, int addOffsetY) {
		// When the view is not resizeable the whole call is ignored, offsets included.
		if (resizeable) {
			// Store values.
			this.holderWidth = holderWidth;
			this.holderHeight = holderHeight;
			this.addOffsetX = addOffsetX;
			this.addOffsetY = addOffsetY;
			// Resize holder.
			getHolder().setFixedSize(this.holderWidth, this.holderHeight);
			requestLayout();
			invalidate();
		}
	}

	/**
	 * Triggers no layout; the new size takes effect at the next measure, such as the one
	 * setDimensions requests.
	 */
	public void setMediaDimensions(int mediaWidth, int mediaHeight) {
		// Set new video dimensions.
		this.mediaWidth = mediaWidth;
		this.mediaHeight = mediaHeight;
	}

	public void setResizeable(boolean resizeable) {
		this.resizeable = resizeable;
	}

	public void setScreenMode(DisplayMode screenMode) {
		this.screenMode = screenMode;
	}

	public void setStateListener(StateListener listener) {
		this.sListener = listener;
	}

	public void setTouchListener(TouchListener listener) {
		this.tListener = listener;
	}

	@Override
	public void start() {
		super.start();
		if (sListener != null)
			sListener.onPlay();
	}

	public enum DisplayMode {
		ORIGINAL_UNSCALED, ORIGINAL_SCALED, SCALED_NOASPECT
	}

	public interface StateListener {
		public void onFinish();

		public void onFocus();

		public void onPause();

		public void onPlay();
	}

	public interface TouchListener {
		public void onTouch();
	}
}
