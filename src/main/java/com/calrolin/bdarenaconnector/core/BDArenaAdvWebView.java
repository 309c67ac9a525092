/*
 * A plain WebView plus one field: the slot identifier stays null until the setter runs, and the
 * setter stores whatever it is given, null included.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.webkit.WebView;

/**
 * Web view of a banner ad; it remembers the frequency-cap slot its ad counts against.
 */
public class BDArenaAdvWebView extends WebView {

	private String frequencyCapSlotIdentifier;

	public BDArenaAdvWebView(Context context) {
		super(context);
	}

	public String getFrequencyCapSlotIdentifier() {
		return frequencyCapSlotIdentifier;
	}

	public void setFrequencyCapSlotIdentifier(String frequencyCapSlotIdentifier) {
		this.frequencyCapSlotIdentifier = frequencyCapSlotIdentifier;
	}
}
