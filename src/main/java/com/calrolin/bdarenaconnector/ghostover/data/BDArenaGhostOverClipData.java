/*
 * Mutable record for one orientation of a clip, filled by BDArenaGhostOverParser from a
 * ".ghostover" map. mediaFileName comes from the parser's constructor argument rather than from
 * the map.
 */
package com.calrolin.bdarenaconnector.ghostover.data;

import java.util.ArrayList;

/**
 * One orientation of a GhostOver clip: its frames, timing, audio and call-to-actions.
 */
public class BDArenaGhostOverClipData {

	private String mediaFileName;
	private int fps;
	private double duration;
	/**
	 * Taken from number_of_frames. BDArenaGhostOver downloads frames numbered 0 through this
	 * value.
	 */
	private int numberOfFrames;
	private int frameWidth;
	private int frameHeight;
	private boolean audio;
	/**
	 * Created once and has no setter. The parser adds entries through getCallToActions, so that
	 * getter hands out the live list.
	 */
	private ArrayList<BDArenaGhostOverCallToAction> callToActions = new ArrayList<BDArenaGhostOverCallToAction>();

	public String getMediaFileName() { return mediaFileName; }
	public void setMediaFileName(String mediaFileName) { this.mediaFileName = mediaFileName; }
	public int getFps() { return fps; }
	public void setFps(int fps) { this.fps = fps; }
	/** Duration in milliseconds */
	public double getDuration() { return duration; }
	public void setDuration(double duration) { this.duration = duration; }
	public int getNumberOfFrames() { return numberOfFrames; }
	public void setNumberOfFrames(int numberOfFrames) { this.numberOfFrames = numberOfFrames; }
	public int getFrameWidth() { return frameWidth; }
	public void setFrameWidth(int frameWidth) { this.frameWidth = frameWidth; }
	public int getFrameHeight() { return frameHeight; }
	public void setFrameHeight(int frameHeight) { this.frameHeight = frameHeight; }
	public boolean hasAudio() { return audio; }
	public void setHasAudio(boolean audio) { this.audio = audio; }
	public ArrayList<BDArenaGhostOverCallToAction> getCallToActions() { return callToActions; }
}
