package com.peltevel.android.controller;

import android.os.Handler;
import android.view.View;

import com.peltevel.android.model.OISmodel;

/**
 * The OIS Android SDK Close Button controller. This class manages
 * all the Close Button for the different Ad events. The controller listen for events
 * from the Model and calles the appropriate method to show/hide the correct
 * Close button.
 *
 */
public class OIScloseButtonController {

	private OISmodel model;

	/**
	 * The no-argument Handler binds to the looper of the constructing thread. Construct this
	 * controller on the UI thread, because the posted tasks change view visibility.
	 */
	private Handler showHandler = new Handler();

	/**
	 * Constructor method
	 */
	public OIScloseButtonController(OISmodel model) {
		// The model owns the close button views; this controller only changes their visibility.
		this.model = model;
		/* Hook the close button listener with this controller and pass calls to
		 * the model to show the correct close button.
		 */
		model.setCloseButtonListener(new OISmodel.CloseButtonListener() {

			@Override
			public void onHideLinearCloseButton() {
				hideLinearCloseButton();
			}

			@Override
			public void onHideNonLinearCloseButton() {
				hideNonLinearCloseButton();
			}

			@Override
			public void onShowLinearCloseButton() {
				showLinearCloseButton();

			}

			@Override
			public void onShowNonLinearCloseButton() {
				showNonLinearCloseButton();
			}

		});
	}

	// Linear Close button show task.
	private Runnable linearCloseButtonShowTask = new Runnable() {

		@Override
		public void run()
		{
			// The button may not exist yet when the delayed task fires; in that case nothing
			// happens.
			if (model.getLinearCloseButton() != null) {
				model.getLinearCloseButton().setVisibility(View.VISIBLE);
			}
		}

	};

	// Non-Linear Close button show task.
	private Runnable nonLinearCloseButtonShowTask = new Runnable() {

		@Override
		public void run()
		{
			if (model.getNonLinearCloseButton() != null) {
				model.getNonLinearCloseButton().setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Handler to hide the Linear close button.
	 */
	private void hideLinearCloseButton()
	{
		// Cancelling the pending show first keeps a button that is hidden before its delay ends
		// from reappearing later.
		showHandler.removeCallbacks(linearCloseButtonShowTask);
		if (model.getLinearCloseButton() != null) {
			model.getLinearCloseButton().setVisibility(View.GONE);
		}
	}

	/**
	 * Handler to hide the Non-Linear close button.
	 */
	private void hideNonLinearCloseButton() {
		showHandler.removeCallbacks(nonLinearCloseButtonShowTask);
		if (model.getNonLinearCloseButton() != null) {
			model.getNonLinearCloseButton().setVisibility(View.GONE);
		}
	}

	/**
	 * Handler to show the Linear close button after the configured delay.
	 */
	private void showLinearCloseButton()
	{
		// Removing any earlier task keeps a single pending show and restarts the delay.
		showHandler.removeCallbacks(linearCloseButtonShowTask);
		if (model.getConfig().getLinearCloseButtonDelay() >= 0) {
			// The delay is configured in seconds but posted in milliseconds: 3 becomes 3000 ms. A
			// negative delay skips this line, so the button is never shown.
			showHandler.postDelayed(linearCloseButtonShowTask, model.getConfig().getLinearCloseButtonDelay() * 1000);
		}
	}

	/**
	 * Handler to show the Non-Linear close button after the configured delay.
	 */
	private void showNonLinearCloseButton() {
		showHandler.removeCallbacks(nonLinearCloseButtonShowTask);
		if (model.getConfig().getNonLinearCloseButtonDelay() >= 0) {
			showHandler.postDelayed(nonLinearCloseButtonShowTask, model.getConfig().getNonLinearCloseButtonDelay() * 1000);
		}
	}

	/**
	 * Resets the close buttons when all ads are skipped.
	 */
	public void skip() {

		// Skipping hides the linear and non-linear buttons, cancelling their pending shows.
		hideLinearCloseButton();
		hideNonLinearCloseButton();
	}

}
