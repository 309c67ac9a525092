/*
 * Asks whether to follow an ad click-through, driven by the alert settings in OISconfig. show
 * either builds a non-cancelable alert whose open and cancel buttons report true or false to the
 * listener, or, when the alert is disabled, reports true at once without any dialog.
 */
package com.peltevel.android.view;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.peltevel.android.model.OISconfig;
import com.peltevel.android.model.OISmodel;

public class OISdialogView {
	private AlertDialog.Builder builder;
	private OISconfig config = null;
	private OISdialogClickListener listener;

	public OISdialogView(OISconfig config) {
		this.config = config;
	}

	/**
	 * Set this before show, because on the disabled path the answer is delivered synchronously
	 * inside show.
	 */
	public void setClickListener(OISdialogClickListener listener) {
		this.listener = listener;
	}

	public void show() {
		// Only display dialog if needed.
		if (config.isClickThruAlertEnabled()) {
			this.builder = new AlertDialog.Builder(OISmodel.getContext());
			this.builder.setTitle(config.getClickThruAlertTitle());
			this.builder.setMessage(config.getClickThruAlertMessage());
			this.builder.setPositiveButton(config.getClickThruAlertOpenButtonTitle(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onClick(true);
					}
				}
			});
			this.builder.setNegativeButton(config.getClickThruAlertCancelButtonTitle(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onClick(false);
					}
				}
			});
			// Back presses and outside taps cannot dismiss it, so the dialog ends only through one
			// of the two buttons.
			this.builder.setCancelable(false);
			this.builder.show();
		} else {
			if (listener != null) {
				listener.onClick(true);
			}
			this.builder = null;
		}
	}

	public interface OISdialogClickListener {
		public void onClick(boolean open);
	}
}
