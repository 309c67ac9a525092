/*
 * Holds a cast session's state (disabled, enabled or error) plus the playback position and
 * duration in milliseconds, all as plain mutable fields.
 */
package it.ixnenex.tdownloader.model;

public class CastStateSession {

	public enum STATE {
		DISABLED,
		ENABLED,
		ERROR
	}

	private long	currentPositionMs;
	private long	durationMs;
	private STATE	state;


	/**
	 * Only the state is set here. Position and duration start at 0 until their setters run.
	 */
	public CastStateSession(STATE st) {
		state = st;
	}

	public long getCurrentPositionMs() {
		return currentPositionMs;
	}

	public long getDurationMs() {
		return durationMs;
	}

	public STATE getState() {
		return state;
	}

	public void setCurrentPositionMs(long currentPositionMs) {
		this.currentPositionMs = currentPositionMs;
	}

	public void setDurationMs(long durationMs) {
		this.durationMs = durationMs;
	}

	public void setState(STATE state) {
		this.state = state;
	}
}
