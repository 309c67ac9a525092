package com.peltevel.android.controller;

import android.view.View;

import com.peltevel.android.model.OISmodel;
import com.peltevel.android.view.OISdisplayAdView;

/**
 * The OIS Android SDK Display Ad controller. This class manages
 * the Display Ad events. The controller listen for events
 * from the Model and calles the appropriate method to show/hide the
 * Display Ads.
 *
 */
public class OISdisplayController {

	private OISmodel model;
	/**
	 * This stays null until onInitDisplayAd arrives. endAd and destroyView post to it, so they
	 * need that init first.
	 */
	private OISdisplayAdView view;

	public OISdisplayController(OISmodel m) {
		this.model = m;
		setVpaidListener();
	}

	private void endAd() {
		destroyView();
		// Both runnables go onto the same view's queue in order, so the display ad view is destroyed
		// before the current ad is reset from the slot.
		view.post(new Runnable() {
			@Override
			public void run() {
				model.setCurrentAd(model.getCurrentAdSlot());
			}
		});
	}

	private void initDisplayAd(OISdisplayAdView tmpView) {
		this.view = tmpView;
		// Init the Display Ad Web View data

		String data;
		String mimeType = "text/html";
		String encoding = "UTF-8";
		String markup = model.getCurrentAd().getResource();
		// JavaScript resource types are wrapped in a script tag; anything else is inserted as
		// HTML. Zero margin and padding let the ad fill the view.
		if (model.getCurrentAd().getResourceType().startsWith("application/x-javascript") ||
			model.getCurrentAd().getResourceType().startsWith("application/javascript")) {
			data = "<html><head></head><body style=\"margin: 0px; padding: 0px;\"><script>" + markup + "</script></body></html>";
		} else {
			data = "<html><head></head><body style=\"margin: 0px; padding: 0px;\">" + markup + "</body></html>";
		}

		// Relative URLs in the markup resolve against the ad's HTTP base; no history URL is kept.
		view.loadDataWithBaseURL(model.getCurrentAd().getHttpBase(), data, mimeType, encoding, null);
		view.setVisibility(View.VISIBLE);

	}

	private void setVpaidListener() {
		model.setDisplayAdListener(new OISmodel.DisplayAdListener() {

			@Override
			public void onHideDisplayAd() {
				endAd();
			}

			@Override
			public void onInitDisplayAd(final OISdisplayAdView view) {
				initDisplayAd(view);
			}

		});
	}

	public void destroyView() {
		// This runs on the view's UI thread and hides and destroys this display ad view.
		final OISdisplayAdView displayView = view;
		view.post(new Runnable() {
			@Override
			public void run() {
				displayView.setVisibility(View.GONE);
				displayView.destroy();
			}
		});
	}

}
