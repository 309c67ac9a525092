/*
 * Acts as the host-facing entry point of the instream ad component. The constructor builds every
 * sub-controller on one shared OISmodel, and the public methods forward host events (content
 * lifecycle, pause/resume, resize, playback status) to that model or to OISmainController. All
 * state is kept on the model, including the host listeners stored in its rListener and tListener
 * fields. OISlinearController, for one, registers its listener on the model while it is being
 * constructed. resetDisplay tears down every ad surface and runs before pre-roll, on skip and on
 * stop; skip and stop then hand control back to the host through proceedStart.
 */
package com.peltevel.android.controller;

import android.widget.RelativeLayout;

import com.peltevel.android.OIS;
import com.peltevel.android.model.OISmodel;
import com.peltevel.android.utils.OISlog;

public class OISinstreamController {
	/**
	 * Every sub-controller receives this same instance, so anything one of them changes on it is
	 * seen by all the others.
	 */
	private OISmodel model;

	private OISInstreamConfigController configController;
	private OISmainController mainController;

	private OISlinearController linearController;
	private OISnonLinearController nonLinearController;
	private OIScountdownController countdownController;
	private OIScloseButtonController closeButtonController;
	private OISsponsorController sponsorController;

	private OISvpaidController vpaidController;
	private OISdisplayController displayAdController;

	private OISlinearMenuController linearMenuController;
	private OISlinearMenuPlusController linearMenuPlusController;

	/**
	 * Controller Constructor
	 * 
	 * Creates all controllers on the shared model.
	 * 
	 * @param instreamModel the local model object to be passed to all controllers
	 */
	public OISinstreamController(OISmodel instreamModel) {
		model = instreamModel;

		mainController = new OISmainController(model);
		configController = new OISInstreamConfigController(model.getConfig());

		// Constructing OISlinearController registers the model's LinearListener, so
		// model.startLinear, pauseLinear and resumeLinear only reach it once this line has run.
		linearController = new OISlinearController(model);
		nonLinearController = new OISnonLinearController(model);
		countdownController = new OIScountdownController(model);
		closeButtonController = new OIScloseButtonController(model);
		sponsorController = new OISsponsorController(model);

		vpaidController = new OISvpaidController(model);
		displayAdController = new OISdisplayController(model);

		linearMenuController = new OISlinearMenuController(model);
		linearMenuPlusController = new OISlinearMenuPlusController(model);

		OISlog.i("Init OIS Android v" + "2.2.0");
	}

	/**
	 * Event Listener:: Check if there's any ad playing
	 * 
	 * @return boolean
	 */
	public boolean adIsPlaying() {
		// Only the linear-play state counts as playing; in any other state skipAllAds does
		// nothing.
		return model.getState().equals("linear_play");
	}

	/**
	 * Event Listener:: OIS config controller
	 * 
	 * @return configController
	 */
	public OISInstreamConfigController config() {
		return configController;
	}

	/**
	 * Event Listener:: Fire click through tracker
	 */
	public void fireClickThruTracker() {
		// Reports the click under the "click" tracker key on the ad the model currently holds.
		model.getCurrentAd().callTracker("click");
	}

	/** Return the root container, where all views are placed */
	public RelativeLayout getAdHolder() {
		return model.getAdHolder();
	}

	/**
	 * Event Listener:: OnAfterContent
	 * 
	 * Execute OnAfterContent ads
	 */
	public void onAfterContent() {
		OISlog.d("onAfterContent");
		mainController.onAfterContent();
	}

	/**
	 * Event Listener:: OnBeforeContent
	 * 
	 * Reset display and execute OnBeforeContent ads
	 */
	public void onBeforeContent() {
		OISlog.d("onBeforeContent");
		// Leftover views from an earlier ad are cleared before mainController handles the
		// pre-roll, so the old and new ads do not overlap.
		resetDisplay();
		mainController.onBeforeContent();
	}

	/**
	 * Event Listener:: Pause linear ad
	 * 
	 * Pauses any running linear ad from the host.
	 */
	public void pauseLinearAd() {
		OISlog.d("pauseLinearAd");
		// The model routes this call to the LinearListener that OISlinearController registered.
		model.pauseLinear();
	}

	/**
	 * Event Listener:: Resize
	 * 
	 * Calculate display sizes to match to the screen.
	 */
	public void resize() {
		OISlog.d("resize");
		model.updateDimensions();
	}

	/**
	 * Event Listener:: Resume linear ad
	 */
	public void resumeLinearAd() {
		OISlog.d("resumeLinearAd");
		model.resumeLinear();
	}

	/**
	 * Event Listener:: Response Listener Helps communicating and updating the host
	 * 
	 * @param listener
	 */
	public void setResponseListener(ResponseListener listener) {
		// Stored on the model so every controller holding the model can reach the host; while it
		// is null, skipAllAds and stopLinearAd skip the proceedStart callback.
		model.rListener = listener;
	}

	/**
	 * Event Listener:: Tracking Listener Helps communicating tracking events
	 * 
	 * @param listener
	 */
	public void setTrackingListener(OIS.TrackingListener listener) {
		model.tListener = listener;
	}

	/**
	 * Event Listener:: Skip all ads on the playlist.
	 * 
	 * In response callback the host might want to resume playback when using controls
	 */
	public void skipAllAds() {
		// Outside linear play this method fires no tracker, resets nothing and does not call
		// proceedStart.
		if (!adIsPlaying()) {
			return;
		}

		OISlog.d("skipAllAds");

		if (model != null && model.getCurrentAd() != null) {
			// The skip tracker fires before the display is torn down.
			model.getCurrentAd().callTracker("skip");
		}
		resetDisplay();

		if (model.rListener != null) {
			// Gives control back to the host so that it can continue with the content.
			model.rListener.proceedStart();
		}
	}

	/**
	 * Event Listener:: Start linear ad
	 */
	public void startLinearAd() {
		OISlog.d("startLinearAd");
		model.startLinear();
	}

	/**
	 * Event Listener:: Stop linear ad
	 * 
	 * Stop linear ad. Reset display and proceed.
	 */
	public void stopLinearAd() {
		OISlog.d("stopLinearAd");
		// Unlike skipAllAds, this runs in any state and fires no skip tracker.
		resetDisplay();
		if (model.rListener != null) {
			model.rListener.proceedStart();
		}
	}

	/** Update content duration and position */
	public void updateContentStatus(int duration, int position, boolean contentIsPaused) {
		// Non-positive durations and negative positions keep the values already on the model; for
		// example, (0, 12, false) keeps the old duration, sets the position to 12, marks the
		// content unpaused and then checks for a midroll.
		if (duration > 0) {
			model.setContentDuration(duration);
		}
		if (position >= 0) {
			model.setContentPosition(position);
		}
		model.setContentPaused(contentIsPaused);
		// The midroll check runs on every status update, even when both numbers were ignored.
		mainController.checkForMidroll();
	}

	/**
	 * Method:: Reset Display
	 * 
	 * Stop all running ads. Hide views, so we're ready for the next ad.
	 */
	private void resetDisplay() {
		OISlog.d("resetDisplay");
		// The linear controller's skip also hides the linear close button and resets progress,
		// before the other surfaces are cleared.
		linearController.skip();
		nonLinearController.skip();
		countdownController.skip();
		closeButtonController.skip();
		sponsorController.skip();

		// Each web-based view is closed only when the model holds one.
		if (model.getVpaidView() != null) {
			model.getVpaidView().close();
		}
		if (model.getDisplayAdView() != null) {
			model.getDisplayAdView().close();
		}
		if (model.getWebView() != null) {
			model.getWebView().close();
		}
		linearMenuController.skip();
	}

	/**
	 * Event Listener:: Interface to communicate with the host app
	 */
	public interface ResponseListener {
		/** Loading the ad failed */
		public void didFailLoad();

		/** Consume the click through and return whether it should open a browser */
		public boolean handleClickThru(String url);

		/** Hide media controls */
		public void hideControls();

		/** Inform the host app, that we are ready to play the linear ad source */
		public void linearPreparedToPlay();

		/** Active state of the midroll ad */
		public void midrollIsActive(boolean state);

		/** Pause the content */
		public void pauseContent(boolean state);

		/** Skip or complete an overlay after showing it. */
		public void proceedEnd();

		/** Skip or complete pre, mid or postroll ads */
		public void proceedStart();

		/** Show media controls */
		public void showControls();

		/** Update adholder and adview dimensions */
		public int[] updateDimensions(int containerWidth, int containerHeight);

		/** Update the player progress bar */
		public void updateProgress(int posInSeconds, int duration, int percent);

		/** Prepare for playing an ad */
		public void willShowAd();
	}
}
