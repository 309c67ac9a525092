/*
 * Holds the parsed settings of a linear menu overlay: the call-to-action label and where it sits,
 * how its buttons line up, a tracker value for menu opening and a version, plus a list of Button
 * objects each carrying a ButtonClick. All classes are plain mutable beans whose setters store
 * values without checks, so range and null rules belong to whoever fills or reads them.
 */
package com.peltevel.android.model;

import java.util.ArrayList;

public class OISlinearMenuPlus {

	/**
	 * Values for buttonsAlignment; the setter accepts any int, so readers must handle others.
	 */
	public static final int BUTTONS_ALIGNMENT_VERTICAL = 0;
	public static final int BUTTONS_ALIGNMENT_HORIZONTAL = 1;

	/**
	 * Values for ctaPosition, naming the four corners; nothing restricts the setter to them.
	 */
	public static final int CTA_POSITION_BOTTOM_LEFT = 0;
	public static final int CTA_POSITION_BOTTOM_RIGHT = 1;
	public static final int CTA_POSITION_TOP_LEFT = 2;
	public static final int CTA_POSITION_TOP_RIGHT = 3;

	/**
	 * One menu entry; type selects between the TYPE_IMAGE and TYPE_LABEL constants, and the static
	 * resource fields and title are stored independently of it.
	 */
	public static class Button {
		/**
		 * Values for the type field; a new Button starts at 0, which is TYPE_IMAGE.
		 */
		public static final int TYPE_IMAGE = 0;
		public static final int TYPE_LABEL = 1;

		private int backgroundColor;
		private ButtonClick click;
		private int labelColor;
		private int staticResourceHeight;
		private String staticResourceURL;
		private int staticResourceWidth;
		private String title;
		private int type;

		public int getBackgroundColor() {
			return backgroundColor;
		}
		public ButtonClick getClick() {
			return click;
		}
		public int getLabelColor() {
			return labelColor;
		}
		public int getStaticResourceHeight() {
			return staticResourceHeight;
		}
		public String getStaticResourceURL() {
			return staticResourceURL;
		}
		public int getStaticResourceWidth() {
			return staticResourceWidth;
		}
		public String getTitle() {
			return title;
		}
		public int getType() {
			return type;
		}

		public void setBackgroundColor(int backgroundColor) {
			this.backgroundColor = backgroundColor;
		}
		public void setClick(ButtonClick click) {
			this.click = click;
		}
		public void setLabelColor(int labelColor) {
			this.labelColor = labelColor;
		}
		public void setStaticResourceHeight(int staticResourceHeight) {
			this.staticResourceHeight = staticResourceHeight;
		}
		public void setStaticResourceURL(String staticResourceURL) {
			this.staticResourceURL = staticResourceURL;
		}
		public void setStaticResourceWidth(int staticResourceWidth) {
			this.staticResourceWidth = staticResourceWidth;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public void setType(int type) {
			this.type = type;
		}
	}

	/**
	 * Click settings for one Button; every field is a string stored as given and stays null until
	 * set.
	 */
	public static class ButtonClick {
		private String clickFallback;
		private String clickThrough;
		private String clickTracking;
		private String clickType;
		private String extraData;

		public String getClickFallback() {
			return clickFallback;
		}
		public String getClickThrough() {
			return clickThrough;
		}

		public String getClickTracking() {
			return clickTracking;
		}

		public String getClickType() {
			return clickType;
		}

		public String getExtraData() {
			return extraData;
		}

		public void setClickFallback(String clickFallback) {
			this.clickFallback = clickFallback;
		}

		public void setClickThrough(String clickThrough) {
			this.clickThrough = clickThrough;
		}

		public void setClickTracking(String clickTracking) {
			this.clickTracking = clickTracking;
		}

		public void setClickType(String clickType) {
			this.clickType = clickType;
		}

		public void setExtraData(String extraData) {
			this.extraData = extraData;
		}
	}

	/**
	 * Null until setButtons is called; the getter returns this same list, so changes made through
	 * it change this menu.
	 */
	private ArrayList<Button> buttons;
	private int buttonsAlignment;
	private String ctaLabel;
	private int ctaPosition;
	private String menuOpenTracker;
	private String version;

	public ArrayList<Button> getButtons() {
		return buttons;
	}

	public int getButtonsAlignment() {
		return buttonsAlignment;
	}

	public String getCtaLabel() {
		return ctaLabel;
	}

	public int getCtaPosition() {
		return ctaPosition;
	}

	public String getMenuOpenTracker() {
		return menuOpenTracker;
	}

	public String getVersion() {
		return version;
	}

	public void setButtons(ArrayList<Button> buttons) {
		this.buttons = buttons;
	}

	public void setButtonsAlignment(int buttonsAlignment) {
		this.buttonsAlignment = buttonsAlignment;
	}

	public void setCtaLabel(String ctaLabel) {
		this.ctaLabel = ctaLabel;
	}

	public void setCtaPosition(int ctaPosition) {
		this.ctaPosition = ctaPosition;
	}

	public void setMenuOpenTracker(String menuOpenTracker) {
		this.menuOpenTracker = menuOpenTracker;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
