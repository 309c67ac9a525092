package com.peltevel.android.controller;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import com.peltevel.android.model.OISmodel;

/**
 * The OIS Android SDK Countdown controller. This class manages
 * the Countdown for the Ad events. The controller listen for events
 * from the Model and calles the appropriate method to show/hide the
 * Countdown.
 *
 */
public class OIScountdownController {

	private OISmodel model;

	/**
	 * Constructor method
	 */
	public OIScountdownController(OISmodel m) {
		this.model = m;
		/* Hook the countdown listener with the controller to calls the appropriate
		 * methods to show/hide the correct count down.
		 */
		model.setCountdownListener(new OISmodel.CountdownListener() {

			@Override
			public void onHideCountdown() {
				hideCountdown();
			}

			@Override
			public void onShowCountdown(int duration, int position, int percent) {
				showCountdown(duration, position, percent);
			}
		});
	}

	/**
	 * Handler for hiding the countdown.
	 */
	private void hideCountdown() {
		// INVISIBLE keeps the view's layout space, unlike GONE.
		model.getCountdownView().setVisibility(View.INVISIBLE);
	}

	/**
	 * Handler for showing the countdown.
	 */
	private void showCountdown(int duration, int position, int percent) {
		// Color.parseColor throws an IllegalArgumentException on an unknown color string, so a bad
		// config value stops the countdown from showing.
		model.getCountdownView().getBackgroundView().setBackgroundColor(Color.parseColor(model.getConfig().getCountdownBarColor()));
		model.getCountdownView().getProgressView().setBackgroundColor(Color.parseColor(model.getConfig().getCountdownProgressColor()));
		model.getCountdownView().getTextView().setTextSize(model.getConfig().getCountdownTextSize());
		model.getCountdownView().getTextView().setTextColor(Color.parseColor(model.getConfig().getCountdownTextColor()));

		String text;
		text = model.getConfig().getCountdownText().replaceAll("\\[percent\\]", String.valueOf(percent));
		// Times arrive in milliseconds and are rounded to whole seconds. For example, with
		// duration 30500 and position 10200, [duration] becomes 31, [position] becomes 10 and
		// [remaining] becomes 20 (from 20.3).
		text = text.replaceAll("\\[duration\\]", String.valueOf(Math.round((double) duration / 1000)));
		text = text.replaceAll("\\[position\\]", String.valueOf(Math.round((double) position / 1000)));
		text = text.replaceAll("\\[remaining\\]", String.valueOf(Math.round((double) (duration - position) / 1000)));
		model.getCountdownView().getTextView().setText(text);

		// Set the text alignment.
		if (model.getConfig().getCountdownTextAlign().equals("left")) {
			model.getCountdownView().getTextView().setGravity(Gravity.LEFT);
		}
		else if (model.getConfig().getCountdownTextAlign().equals("right")) {
			model.getCountdownView().getTextView().setGravity(Gravity.RIGHT);
		}
		else {
			// Any other value, including "center" or a differently cased "Left", centers the text.
			model.getCountdownView().getTextView().setGravity(Gravity.CENTER);
		}

		// Set the position of the countdown on the screen.
		model.getCountdownView().placeTo(model.getConfig().getCountdownBarPosition());

		model.getCountdownView().updateBackground();
		model.getCountdownView().bringToFront();
		// The close button is raised after the countdown so that it stays on top and remains
		// tappable.
		model.getLinearCloseButton().bringToFront();
		model.getCountdownView().setVisibility(View.VISIBLE);

		// Update the progress bar of the countdown.
		if (model.getConfig().isCountdownProgressEnabled()) {
			model.getCountdownView().setProgress(percent);
		}
		else {
			// When progress is disabled, the bar is reset to 0 so a value from an earlier ad is
			// not left showing.
			model.getCountdownView().setProgress(0);
		}
	}

	public void skip() {
		hideCountdown();
	}

}
