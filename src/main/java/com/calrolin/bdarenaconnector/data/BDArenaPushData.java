/*
 * Mutable holder for one outgoing push: a body and an optional badge, sound, localization key with
 * arguments, action key, launch image and custom parameters, plus an identifier. Every field
 * starts unset (null, false, or -1 for the badge) until its setter is called.
 */
package com.calrolin.bdarenaconnector.data;

import java.util.ArrayList;

import com.calrolin.bdarenaconnector.utils.BDParams;

/**
 * A push message that the game sends to a channel or a player (see BDArenaPush).
 */
public class BDArenaPushData {

	private String identifier;
	private String body;
	/**
	 * Starts at -1 rather than 0. As long as callers set only non-negative badges, -1 therefore
	 * means no badge was set.
	 */
	private int badge = -1;
	private boolean contentAvailable;
	private String sound;
	private String locKey;
	/**
	 * Null until setLocArgs is called. The getter returns the stored list itself, so adding to it
	 * changes this object.
	 */
	private ArrayList<String> locArgs;
	private String actionLocKey;
	private String launchImage;
	/**
	 * Stored and returned exactly as given, like locArgs, with no copy made here.
	 */
	private BDParams customParams;

	public String getIdentifier() { return identifier; }
	public void setIdentifier(String identifier) { this.identifier = identifier; }
	public String getBody() { return body; }
	public void setBody(String body) { this.body = body; }
	public int getBadge() { return badge; }
	public void setBadge(int badge) { this.badge = badge; }
	public boolean isContentAvailable() { return contentAvailable; }
	public void setContentAvailable(boolean contentAvailable) { this.contentAvailable = contentAvailable; }
	public String getSound() { return sound; }
	public void setSound(String sound) { this.sound = sound; }
	public String getLocKey() { return locKey; }
	public void setLocKey(String locKey) { this.locKey = locKey; }
	public ArrayList<String> getLocArgs() { return locArgs; }
	public void setLocArgs(ArrayList<String> locArgs) { this.locArgs = locArgs; }
	public String getActionLocKey() { return actionLocKey; }
	public void setActionLocKey(String actionLocKey) { this.actionLocKey = actionLocKey; }
	public String getLaunchImage() { return launchImage; }
	public void setLaunchImage(String launchImage) { this.launchImage = launchImage; }
	public BDParams getCustomParams() { return customParams; }
	public void setCustomParams(BDParams customParams) { this.customParams = customParams; }
}
