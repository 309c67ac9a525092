/*
 * Watches the ad holder view of an OISinstreamController and calls its resize whenever that view's
 * width or height changes. Adding registers on the holder and remembers the controller; removing
 * unregisters and forgets it.
 */
package com.calrolin.bdarenaconnector.utils;

import android.view.View;

import com.peltevel.android.controller.OISinstreamController;

/**
 * Resizes an OIS clip when its container's layout changes. BDArenaAdvClipManager loads it by
 * name (View.OnLayoutChangeListener exists from API 11).
 */
public class BDClipLayoutChangeListener implements View.OnLayoutChangeListener {

	private OISinstreamController controller;

	public void addListenerOnController(OISinstreamController controller) {
		// Remembered so removal can unregister from the same holder.
		this.controller = controller;
		controller.getAdHolder().addOnLayoutChangeListener(this);
	}

	public void removeListenerOnController() {
		if (controller != null) {
			controller.getAdHolder().removeOnLayoutChangeListener(this);
			// Cleared so that any later layout callback does nothing.
			controller = null;
		}
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Sizes are compared, not positions: a view that only moves, such as left 0→10 and right
		// 100→110, keeps width 100 and is not resized.
		if (controller != null && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
			controller.resize();
		}
	}
}
