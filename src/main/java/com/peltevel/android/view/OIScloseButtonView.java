/*
 * Image button showing the platform close icon, clickable and invisible at first. placeTo gives it
 * wrap-content RelativeLayout params whose left and top margins put its top-left corner at the
 * given pixel position.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Close button of linear and overlay ads, placed by its top-left corner; hidden until its delay.
 */
public class OIScloseButtonView extends ImageView {

	public OIScloseButtonView(Context context) {
		super(context);
		setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		setClickable(true);
		// INVISIBLE, unlike GONE, keeps the button's layout space while it is hidden.
		setVisibility(View.INVISIBLE);
	}

	public void placeTo(int x, int y) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = x;
		params.topMargin = y;
		setLayoutParams(params);
	}
}
