/*
 * Plays a linear ad either as a video in the model's ad view or as an image in an HTML page,
 * branching on the current ad's media type. Image ads are timed by the model's image timer. The
 * constructor registers a LinearListener on the model, so start, pause, resume and stop arrive
 * through model calls, and skip is the only public entry point. videoPositionOnPause carries the
 * playback position from a pause to the following resume. For a media type other than "video" or
 * "image", only stop does any work: it hides the close button and resets progress.
 */
package com.peltevel.android.controller;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import com.peltevel.android.model.OISmodel;
import com.peltevel.android.model.OISvpaidInterface;
import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.view.OISlinearAdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OISlinearController {
	private OISmodel model;
	/**
	 * Written by pauseLinear and read by resumeLinear; it starts at 0 and is overwritten on each
	 * video pause.
	 */
	private int videoPositionOnPause = 0;

	public OISlinearController(OISmodel linearModel) {
		model = linearModel;

		// The model calls these callbacks; withoutStackShrinking arrives as shouldKeepDimensions.
		model.setLinearListener(new OISmodel.LinearListener() {
			@Override
			public void onPauseLinear(boolean withoutStackShrinking) {
				pauseLinear(withoutStackShrinking);
			}

			@Override
			public void onResumeLinear() {
				resumeLinear();
			}

			@Override
			public void onStartLinear() {
				startLinear();
			}

			@Override
			public void onStopLinear() {
				stopLinear();
			}
		});
	}

	/** Load OISImageScaler JS file and return it as string. */
	private String OISimageScalerJS() {
		try {
			StringBuffer mStringBuffer = new StringBuffer();
			// Any read failure, including a missing resource, is caught, so the method returns an
			// empty string rather than throwing.
			InputStream mInputStream = OISvpaidInterface.class.getResourceAsStream("OISimageScaler.js");
			BufferedReader mBufferedReader = new BufferedReader(new InputStreamReader(mInputStream));
			String mLine;
			while ((mLine = mBufferedReader.readLine()) != null) {
				// readLine strips line terminators, so they are added back to keep the script's
				// line structure.
				mStringBuffer.append(mLine + "\n");
			}
			return mStringBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/*
	 * Pause the linear ad. Unless dimensions should be kept, the video view is shrunk.
	 */
	private void pauseLinear(boolean shouldKeepDimensions) {
		// pause ad
		if (model.getCurrentAd().getMediaType() == "video") {
			model.getAdView().pause();
			videoPositionOnPause = model.getAdView().getCurrentPosition();

			if (!shouldKeepDimensions) {
				// Shrinking the view to 1x1 and turning off resizing keeps it from re-expanding
				// during the pause; resumeLinear restores both.
				model.getAdView().setDimensions(1, 1, 0, 0);
				model.getAdView().setResizeable(false);
			}

		} else if (model.getCurrentAd().getMediaType() == "image") {
			// Only the timer pauses for an image ad; its view stays visible.
			model.getLinearImageTimer().pause();
		}
	}

	/* Resume the linear ad at the paused position. */
	private void resumeLinear() {
		// resumeLinear ad
		if (model.getCurrentAd().getMediaType() == "video") {
			// Seeking before start makes playback continue at the position saved on pause.
			model.getAdView().seekTo(videoPositionOnPause);
			model.getAdView().start();
			model.getAdView().setResizeable(true);
			// Resizing is turned back on before the full size is restored, undoing pauseLinear's
			// shrink.
			model.getAdView().setDimensions(model.getAdViewWidth(), model.getAdViewHeight(), 0, 0); // show and size it

		} else if (model.getCurrentAd().getMediaType() == "image") {
			model.getLinearImageTimer().start();
		}
	}

	/* Start the linear ad as video or image. */
	private void startLinear() {
		// start ad
		if (model.getCurrentAd().getMediaType() == "video") {
			model.getAdView().setResizeable(true);
			model.getAdView().setDimensions(model.getAdViewWidth(), model.getAdViewHeight(), 0, 0); // show and size it

			// Any earlier playback is stopped before the new path is set.
			model.getAdView().stopPlayback();
			model.getAdView().setVisibility(View.VISIBLE);

			model.getAdView().setMediaDimensions(model.getCurrentAd().getMediaWidth(),
					model.getCurrentAd().getMediaHeight());
			// A scalable ad that keeps its aspect ratio gets ORIGINAL_SCALED, a scalable one
			// without it gets SCALED_NOASPECT, and any other gets ORIGINAL_UNSCALED; the image
			// branch maps the same cases to strings.
			if (model.getCurrentAd().isMediaScalable()) {
				if (model.getCurrentAd().isMediaMaintainAspectRatio()) {
					model.getAdView().setScreenMode(OISlinearAdView.DisplayMode.ORIGINAL_SCALED);
				} else {
					model.getAdView().setScreenMode(OISlinearAdView.DisplayMode.SCALED_NOASPECT);
				}
			} else {
				model.getAdView().setScreenMode(OISlinearAdView.DisplayMode.ORIGINAL_UNSCALED);
			}

			model.getAdView().setVideoPath(model.getCurrentAd().getMediaFile());
			model.getAdView().setFocusable(false);
			model.getAdView().start();
			model.getBackgroundView().setVisibility(View.VISIBLE);
			// Color.parseColor throws IllegalArgumentException if the configured color string
			// cannot be parsed.
			model.getBackgroundView().setBackgroundColor(
					Color.parseColor(model.getConfig().getLinearBackgroundColor()));

		} else if (model.getCurrentAd().getMediaType() == "image") {
			/** Format for scaleMode: original, noasp, scale */
			String mImageScaleMode = "original";

			if (model.getCurrentAd().isMediaScalable()) {
				// For example, a scalable ad that keeps its aspect ratio gets "scale", a scalable
				// one that does not gets "noasp", and any other stays "original".
				mImageScaleMode = (model.getCurrentAd().isMediaMaintainAspectRatio()) ? "scale" : "noasp";
			}

			// setup HTML fragment
			String mImagePlaceholderURL = OIShttp.setPlaceholder(model.getCurrentAd().getMediaFile());

			// scaleMode is declared before the scaler script so that the script can read it; the
			// URL is HTML-encoded to keep the src attribute intact, and scaleAd runs on image load
			// and on body resize.
			String mHTML = "<html><head><script type='text/javascript' language='javascript'>"
					+ " var scaleMode = \""
					+ mImageScaleMode
					+ "\"; "
					+ OISimageScalerJS()
					+ "</script></head><body onresize=\"scaleAd();\" "
					+ "style=\"margin: 0px; padding: 0px;\"><img src=\""
					+ TextUtils.htmlEncode(mImagePlaceholderURL)
					+ "\" id=\"ad\" onload=\"scaleAd();\"/></body></html>";

			model.getImageView().loadDataWithBaseURL("", mHTML, "text/html", "utf-8", null);
			model.prepareLinear();

			model.getImageView().setFocusable(false);
			model.getImageView().setVisibility(View.VISIBLE);
			// The ad's own duration is used only when it is positive and below the configured
			// maximum; for example, with a maximum of 15, an ad of 10 gets 10 while an ad of 0 or
			// 20 gets 15.
			int duration = model.getConfig().getMaxLinearImageDuration();
			if (model.getCurrentAd().getDuration() > 0
					&& model.getCurrentAd().getDuration() < duration) {
				duration = model.getCurrentAd().getDuration();
			}
			// The timer is created again on every start with the chosen duration.
			model.initLinearImageTimer(duration);
			model.getLinearImageTimer().start();
		}
	}

	private void stopLinear() {
		// clean up ad
		if (model.getCurrentAd().getMediaType() == "video") {
			model.getAdView().stopPlayback();
			model.getAdView().setVisibility(View.INVISIBLE);

		} else if (model.getCurrentAd().getMediaType() == "image") {
			// Cancelling rather than pausing keeps the timer from resuming after the ad stops.
			model.getLinearImageTimer().cancel();
			model.getImageView().setVisibility(View.INVISIBLE);
		}

		// hide close button
		if (model.getCloseButtonListener() != null) {
			// The close button is hidden through the model's listener, and only when one is set.
			model.getCloseButtonListener().onHideLinearCloseButton();
		}
		// Progress is reset whatever the media type.
		model.resetProgress();
	}

	/* Stop linear ad */
	public void skip() {
		// OISinstreamController.resetDisplay calls this, so every display reset also runs a full
		// linear stop.
		stopLinear();
	}
}
