/*
 * An overlay menu for a linear ad with four stacked containers: a half-transparent black backdrop,
 * an open button, a content area for buttons and a close button. placeTo sizes the overlay from
 * the area it covers, then placeButtonPlaceholder positions the containers from the menu settings
 * and placeButtons resizes the text buttons already in the content area. The containers are public
 * and start mostly invisible, and reset rebuilds them empty.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.peltevel.android.model.OISlinearMenuPlus;

public class OISlinearButtonMenuPlusView extends RelativeLayout {

	private Context context;
	public LinearLayout bg;
	public LinearLayout open;
	public LinearLayout content;
	public LinearLayout close;
	private int holderWidth;
	private int holderHeight;

	private ClickListener cListener;

	public OISlinearButtonMenuPlusView(Context context) {
		super(context);
		this.context = context;
		// Init....
		holderWidth = 0;
		holderHeight = 0;
		// Main view elements.
		setVisibility(View.INVISIBLE);
		addButtonPlaceholder();
	}

	private void addButtonPlaceholder() {
		// Add background view.
		bg = new LinearLayout(context);
		bg.setBackgroundColor(Color.argb(128, 0, 0, 0));
		bg.setVisibility(View.INVISIBLE);
		addView(bg);
		// Add open button.
		open = new LinearLayout(context);
		open.setVisibility(View.VISIBLE);
		addView(open);
		// Add contents view.
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setVisibility(View.INVISIBLE);
		addView(content);
		// Add close button.
		close = new LinearLayout(context);
		close.setOrientation(LinearLayout.HORIZONTAL);
		close.setVisibility(View.INVISIBLE);
		addView(close);
	}

	private void placeButtonPlaceholder(OISlinearMenuPlus menu) {
		// Update background.
		LayoutParams parBg = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		bg.setLayoutParams(parBg);
		// Update open button.
		LayoutParams parOpen = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (menu != null) {
			// Top right.
			if (menu.getCtaPosition() == 3) {
				parOpen.addRule(ALIGN_PARENT_TOP);
				parOpen.addRule(ALIGN_PARENT_RIGHT);
				parOpen.topMargin = 50;

			// Top left.
			} else if (menu.getCtaPosition() == 2) {
				parOpen.addRule(ALIGN_PARENT_TOP);
				parOpen.addRule(ALIGN_PARENT_LEFT);
				parOpen.topMargin = 50;

			// Bottom right.
			} else if (menu.getCtaPosition() == 1) {
				parOpen.addRule(ALIGN_PARENT_BOTTOM);
				parOpen.addRule(ALIGN_PARENT_RIGHT);
			} else {
				parOpen.addRule(ALIGN_PARENT_BOTTOM);
				parOpen.addRule(ALIGN_PARENT_LEFT);
			}
		} else {
			parOpen.addRule(ALIGN_PARENT_BOTTOM);
			parOpen.addRule(ALIGN_PARENT_LEFT);
		}

		open.setLayoutParams(parOpen);
		// Update contents.
		LayoutParams parContent = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		parContent.addRule(CENTER_IN_PARENT);
		content.setLayoutParams(parContent);

		// Only alignment 1 turns the content into a row; nothing here turns it back, but reset
		// creates a fresh vertical container.
		if (menu != null && menu.getButtonsAlignment() == 1) {
			content.setOrientation(LinearLayout.HORIZONTAL);
		}

		// Update close button.
		LayoutParams parClose = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		parClose.addRule(ALIGN_PARENT_BOTTOM);
		parClose.addRule(ALIGN_PARENT_RIGHT);
		close.setLayoutParams(parClose);
	}

	private void placeButtons(OISlinearMenuPlus menu) {
		if (content.getChildCount() > 0) {
			// Buttons.
			float width = 120, height = 120;
			// Any non-zero alignment sizes buttons side by side, e.g. holderWidth 1080 with 3
			// buttons gives min(360 - 20, 486) = 340 wide and the default 120 high; holderWidth /
			// count is integer division.
			if (menu != null && menu.getButtonsAlignment() != 0) {
				// Calculate the ideal width for buttons.
				float w = (holderWidth / content.getChildCount()) - 20.0f;
				width = Math.min(w, (int) (holderWidth * 0.45));
			} else {
				// Stacked sizing, e.g. a 1080x1620 holder with 3 buttons: width 486, height
				// min(540 - 20, 729) = 520, then capped at 120.
				width = (int) (holderWidth * 0.45);
				// Calculate the ideal height for buttons.
				float h = (holderHeight / content.getChildCount()) - 20.0f;
				h = Math.min(h, (int) (holderHeight * 0.45));
				height = (h > 120) ? 120 : h;
			}
			// Resize buttons.
			for (int i = 0; i < content.getChildCount(); i++) {
				// Children of other types keep their own size.
				if (content.getChildAt(i) instanceof OISlinearMenuTextButtonView) {
					OISlinearMenuTextButtonView b = (OISlinearMenuTextButtonView) content.getChildAt(i);
					b.setSize((int) width, (int) height);
				}
			}
		}
	}

	public void fireClickListener(String action) {
		if (cListener != null) {
			cListener.onClick(action);
		}
	}

	public void placeTo(OISlinearMenuPlus menu, int width, int height, int addY, int bY) {
		if (width > 0 && height > 0) {
			// Store view size.
			holderWidth = width;
			// The holder leaves out the top and bottom bands, e.g. height 1920 with addY 100 and
			// bY 200 leaves 1620, and the overlay moves down by addY; a non-positive width or
			// height changes nothing.
			holderHeight = height - addY - bY;
			// Main view.
			LayoutParams par = new LayoutParams(holderWidth, holderHeight);
			par.leftMargin = 0;
			par.topMargin = 0 + addY;
			setLayoutParams(par);
			// Button and layout.
			placeButtonPlaceholder(menu);
			placeButtons(menu);
		}
	}

	/**
	 * Reset view. Empties and reinitializes this view.
	 */
	public void reset() {
		// The new containers have default layout params and the old buttons are discarded, so
		// placeTo has to run again to lay them out.
		removeAllViews();
		addButtonPlaceholder();
	}

	public void setClickListener(ClickListener listener) {
		this.cListener = listener;
	}

	public interface ClickListener {
		public void onClick(String action);
	}
}
