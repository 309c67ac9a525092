/*
 * Frame loop for BDArenaGhostOverPlayer. Each pass locks the player's surface, lets the player
 * draw under the holder's lock, posts the canvas and sleeps for the rest of the frame.
 * setRunning(true) must be called before start, or the loop ends at once.
 */
package com.calrolin.bdarenaconnector.ghostover.player;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Draws the player's next frame on its surface, fps times a second, while running.
 */
public class RenderThread extends Thread {

	private final BDArenaGhostOverPlayer player;
	private final long frameTimeMs;
	private volatile boolean running;

	public RenderThread(BDArenaGhostOverPlayer player, int fps) {
		this.player = player;
		// Uses integer division: 30 fps gives 33 ms, and 0 or negative fps falls back to 25,
		// giving 40 ms.
		this.frameTimeMs = 1000L / (fps > 0 ? fps : 25);
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		SurfaceHolder holder = player.getHolder();
		while (running) {
			long start = System.currentTimeMillis();
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				synchronized (holder) {
					player.onDraw(canvas);
				}
			} finally {
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			// If drawing took longer than a frame, the loop runs again at once. An interrupt
			// during the sleep ends the thread.
			long sleep = frameTimeMs - (System.currentTimeMillis() - start);
			if (sleep > 0) {
				try {
					Thread.sleep(sleep);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
