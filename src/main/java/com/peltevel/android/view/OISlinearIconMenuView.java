/*
 * Relative layout that holds nine horizontal, centred groups, one for each combination of
 * top/middle/bottom and left/center/right alignment, plus icon views added straight to the layout.
 * The layout itself starts invisible. Clicks reach the single ClickListener only through
 * fireClickListener. placeTo fits the layer between a top and a bottom offset, and reset clears
 * all icons.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Layer of the VAST icons over a linear ad: nine anchored groups (top/middle/bottom x
 * left/center/right) plus icons placed by coordinates.
 */
public class OISlinearIconMenuView extends RelativeLayout {

	public interface ClickListener {
		void onClick(String clickThrough);
	}

	public LinearLayout topLeft;
	public LinearLayout topCenter;
	public LinearLayout topRight;
	public LinearLayout middleLeft;
	public LinearLayout middleCenter;
	public LinearLayout middleRight;
	public LinearLayout bottomLeft;
	public LinearLayout bottomCenter;
	public LinearLayout bottomRight;

	private ClickListener clickListener;

	public OISlinearIconMenuView(Context context) {
		super(context);
		topLeft = group(context, ALIGN_PARENT_TOP, ALIGN_PARENT_LEFT);
		topCenter = group(context, ALIGN_PARENT_TOP, CENTER_HORIZONTAL);
		topRight = group(context, ALIGN_PARENT_TOP, ALIGN_PARENT_RIGHT);
		middleLeft = group(context, CENTER_VERTICAL, ALIGN_PARENT_LEFT);
		middleCenter = group(context, CENTER_VERTICAL, CENTER_HORIZONTAL);
		middleRight = group(context, CENTER_VERTICAL, ALIGN_PARENT_RIGHT);
		bottomLeft = group(context, ALIGN_PARENT_BOTTOM, ALIGN_PARENT_LEFT);
		bottomCenter = group(context, ALIGN_PARENT_BOTTOM, CENTER_HORIZONTAL);
		bottomRight = group(context, ALIGN_PARENT_BOTTOM, ALIGN_PARENT_RIGHT);
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Each group gets one vertical and one horizontal RelativeLayout rule, for example
	 * CENTER_VERTICAL and ALIGN_PARENT_RIGHT for middleRight.
	 */
	private LinearLayout group(Context context, int vertical, int horizontal) {
		LinearLayout group = new LinearLayout(context);
		group.setOrientation(LinearLayout.HORIZONTAL);
		group.setGravity(Gravity.CENTER);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(vertical);
		params.addRule(horizontal);
		addView(group, params);
		return group;
	}

	public void setClickListener(ClickListener listener) {
		clickListener = listener;
	}

	public void fireClickListener(String clickThrough) {
		// Does nothing when no listener has been set.
		if (clickListener != null) {
			clickListener.onClick(clickThrough);
		}
	}

	public void placeTo(int width, int height, int offsetTop, int offsetBottom) {
		// Example: height 300 with offsets 20 and 40 gives a layer 240 high that starts 20 down,
		// and never a height below zero.
		LayoutParams params = new LayoutParams(width, Math.max(0, height - offsetTop - offsetBottom));
		params.topMargin = offsetTop;
		setLayoutParams(params);
	}

	/** Removes every icon */
	public void reset() {
		LinearLayout[] groups = { topLeft, topCenter, topRight, middleLeft, middleCenter, middleRight, bottomLeft, bottomCenter, bottomRight };
		for (LinearLayout group : groups) {
			group.removeAllViews();
		}
		// Walks the children from the end, because removeViewAt shifts later indexes down and
		// walking forward would skip the child after each removed one. Only OISlinearIconView
		// children are removed, so the nine groups stay.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			if (getChildAt(i) instanceof OISlinearIconView) {
				removeViewAt(i);
			}
		}
	}
}
