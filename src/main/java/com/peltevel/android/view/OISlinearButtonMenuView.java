/*
 * Relative layout with four child groups in drawing order: a half-transparent black background at
 * full size, an open group at bottom left, a vertical content group in the centre, and a close
 * group at bottom right. Everything starts hidden except the open group, and even that is hidden
 * with its parent. reset empties the three button groups and returns to that state with the open
 * group shown. placeTo sizes the whole menu to a vertical band.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Button menu of a linear ad: an open button, the buttons (content) over a dimmed background
 * (bg) and a close button.
 */
public class OISlinearButtonMenuView extends RelativeLayout {

	public LinearLayout bg;
	public LinearLayout open;
	public LinearLayout content;
	public LinearLayout close;

	public OISlinearButtonMenuView(Context context) {
		super(context);
		bg = new LinearLayout(context);
		bg.setBackgroundColor(Color.argb(128, 0, 0, 0));
		bg.setVisibility(View.INVISIBLE);
		// Added first so that it is drawn under the button groups.
		addView(bg, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		open = new LinearLayout(context);
		LayoutParams openParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		openParams.addRule(ALIGN_PARENT_BOTTOM);
		openParams.addRule(ALIGN_PARENT_LEFT);
		addView(open, openParams);
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setVisibility(View.INVISIBLE);
		LayoutParams contentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		contentParams.addRule(CENTER_IN_PARENT);
		addView(content, contentParams);
		close = new LinearLayout(context);
		close.setVisibility(View.INVISIBLE);
		LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeParams.addRule(ALIGN_PARENT_BOTTOM);
		closeParams.addRule(ALIGN_PARENT_RIGHT);
		addView(close, closeParams);
		setVisibility(View.INVISIBLE);
	}

	public void placeTo(int width, int height, int addY, int bY) {
		// Example: height 400, addY 50 and bY 30 give a band 320 high that starts 50 down. The max
		// keeps the height from going negative.
		LayoutParams params = new LayoutParams(width, Math.max(0, height - addY - bY));
		params.topMargin = addY;
		setLayoutParams(params);
	}

	/** Removes the buttons and hides the menu */
	public void reset() {
		open.removeAllViews();
		content.removeAllViews();
		close.removeAllViews();
		bg.setVisibility(View.INVISIBLE);
		content.setVisibility(View.INVISIBLE);
		close.setVisibility(View.INVISIBLE);
		open.setVisibility(View.VISIBLE);
	}
}
