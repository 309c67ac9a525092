/*
 * A corner label made of a text view drawn over a background view, hidden at first. The background
 * is resized to the text view's laid-out size whenever this container changes size. placeTo pins
 * both children to one corner and pads the text 4px on the sides facing away from that corner.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OISsponsorView extends RelativeLayout {
	private TextView textView;
	private View backgroundView;

	public OISsponsorView(Context context) {
		super(context);

		this.backgroundView = new View(context);
		// Added first so the text draws over it.
		addView(this.backgroundView);

		this.textView = new TextView(context);
		addView(this.textView);

		setVisibility(RelativeLayout.INVISIBLE);
		// Before layout the text view measures 0x0, so the background also starts at 0x0.
		updateBackground();
	}

	public View getBackgroundView() {
		return this.backgroundView;
	}

	public TextView getTextView() {
		return this.textView;
	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);

		// Resyncs the background with the text view each time this container's size changes.
		updateBackground();
	}

	public void placeTo(String vertical, String horizontal) {
		RelativeLayout.LayoutParams textViewParams = (RelativeLayout.LayoutParams) this.textView.getLayoutParams();
		RelativeLayout.LayoutParams backgroundViewParams = (RelativeLayout.LayoutParams) this.backgroundView.getLayoutParams();

		int top = 0;
		int right = 0;
		int bottom = 0;
		int left = 0;

		// Anything other than "top" means bottom, and anything other than "left" means right. For
		// example, top-left gives text padding (0, 0, 4, 4), with 4px on the right and bottom.
		if (vertical.equals("top")) {
			textViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			backgroundViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			top = 0;
			bottom = 4;
		} else {
			textViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			backgroundViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			top = 4;
			bottom = 0;
		}

		if (horizontal.equals("left")) {
			textViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			backgroundViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			left = 0;
			right = 4;
		} else {
			textViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			backgroundViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			right = 0;
			left = 4;
		}

		this.textView.setPadding(left, top, right, bottom);
		this.textView.setLayoutParams(textViewParams);
		this.backgroundView.setLayoutParams(backgroundViewParams);
	}

	public void updateBackground() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.backgroundView.getLayoutParams();
		// Copies the text view's last laid-out size into the same params object, so alignment
		// rules added by placeTo are kept.
		params.height = this.textView.getHeight();
		params.width = this.textView.getWidth();
		this.backgroundView.setLayoutParams(params);
	}

}
