/*
 * Styles a TextView as a clickable button, white text on translucent black; the no-label
 * constructor gives a left-aligned "+".
 */
package com.peltevel.android.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The button that opens a linear ad's button menu: "+" or the menu's call-to-action label.
 */
public class OISlinearMenuOpenButtonView extends TextView {

	public OISlinearMenuOpenButtonView(Context context) {
		this(context, 0, "+");
	}

	/** position: 0 bottom left, 1 bottom right, 2 top left, 3 top right */
	public OISlinearMenuOpenButtonView(Context context, int position, String label) {
		super(context);
		setText(label == null || label.length() == 0 ? "+" : label);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.argb(160, 0, 0, 0));
		// Positions 1 and 3 align the text right; 0, 2 and any other value align it left.
		setGravity(position == 1 || position == 3 ? Gravity.RIGHT : Gravity.LEFT);
		setPadding(16, 8, 16, 8);
		setClickable(true);
	}
}
