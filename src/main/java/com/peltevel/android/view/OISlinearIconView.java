/*
 * Shows one icon of a linear ad and drives it from image loads and touches. setIcon stores the
 * icon and loads its normal image on a new thread, which decodes the bitmap and posts it to a
 * main-thread handler. The first normal load to complete fires the finish listener once. Touches
 * go to the touch listener with this view and the icon, and loadHighlightResource and loadResource
 * swap the image.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.peltevel.android.model.OISvast2;
import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.utils.OISlog;

import java.io.InputStream;
import java.net.URL;

/**
 * One VAST icon: shows its image (or its highlight image while pressed) and reports touches.
 */
public class OISlinearIconView extends ImageView {

	public interface FinishListener {
		void onFinish();
	}

	public interface TouchListener {
		void onTouchDown(OISlinearIconView current, OISvast2.SClinearIcon icon);

		void onTouchUp(OISlinearIconView current, OISvast2.SClinearIcon icon);
	}

	/**
	 * Bound to the main looper so the bitmap and the finish callback are applied on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OISvast2.SClinearIcon icon;
	private FinishListener finishListener;
	private TouchListener touchListener;

	public OISlinearIconView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}

	/**
	 * x and y become left and top margins, so the parent must be a RelativeLayout.
	 */
	public void setDimensions(int x, int y, int width, int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		setLayoutParams(params);
	}

	public void setIcon(OISvast2.SClinearIcon icon) {
		this.icon = icon;
		loadResource();
	}

	public void setFinishListener(FinishListener listener) {
		finishListener = listener;
	}

	public void setTouchListener(TouchListener listener) {
		touchListener = listener;
	}

	public void loadResource() {
		load(icon.resource, true);
	}

	public void loadHighlightResource() {
		// An empty hiResource falls back to the normal image; notify is false, so this load never
		// fires the finish listener.
		load(icon.hiResource.length() > 0 ? icon.hiResource : icon.resource, false);
	}

	/** Fetches the image; after the first normal image the finish listener hears that the icon is ready */
	private void load(final String url, final boolean notify) {
		if (url == null || url.length() == 0) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(OIShttp.setPlaceholder(url)).openStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					OISlog.w("icon failed: " + e);
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A failed load leaves the current image in place but still reaches the
						// finish step.
						if (result != null) setImageBitmap(result);
						if (notify && finishListener != null) {
							FinishListener listener = finishListener;
							// Cleared before the call, so a later loadResource does not notify
							// again.
							finishListener = null;
							listener.onFinish();
						}
					}
				});
			}
		}).start();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchListener == null) {
			return super.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchListener.onTouchDown(this, icon);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			touchListener.onTouchUp(this, icon);
		}
		// Every event is consumed once a listener is set, so the UP of the same gesture also
		// arrives here.
		return true;
	}
}
