/*
 * Immutable description of one tappable area: an action id, a rectangle, and the start and end
 * times between which it applies.
 */
package com.calrolin.bdarenaconnector.ghostover.data;

import android.graphics.Rect;

/**
 * A tappable area of a GhostOver clip, active from startTime to endTime.
 */
public class BDArenaGhostOverCallToAction {

	private String actionId;
	/**
	 * Built from left, top, right and bottom edges, not width and height. The getter returns this
	 * same Rect.
	 */
	private Rect position;
	private double startTime;
	private double endTime;

	public BDArenaGhostOverCallToAction(String actionId, Rect position, double startTime, double endTime) {
		this.actionId = actionId;
		this.position = position;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public String getActionId() { return actionId; }
	public Rect getPosition() { return position; }
	public double getStartTime() { return startTime; }
	public double getEndTime() { return endTime; }
}
