/*
 * Tracks a byte counter and keeps a smoothed bytes-per-second figure. The figure is recomputed
 * when the counter is set and more than half a second has passed since the last sample.
 */
package it.ixnenex.downloader.m;

import android.os.SystemClock;

/**
 * Helper class used to calculate a download's speed.
 */
public class SpeedMeter {

    private long speed;
    private long lastBytes;
    private long currentBytes;

    private long lastTime;


    public SpeedMeter(long bytes) {
    }

    public void updateSpeed() {
        long currentTime = SystemClock.elapsedRealtime();
        long timeDiff = currentTime - lastTime;
        if (timeDiff > 500) {
            long totalBytesDiff = (currentBytes) - (lastBytes);


            // Example: 600000 bytes over 750 ms gives 800000 bytes per second.
            long instantSpeed = totalBytesDiff * 1000 / timeDiff;

            if (speed == 0) {
                speed = instantSpeed;
            } else {
                // Each new sample weighs one quarter: an old speed of 800000 and a new one of
                // 400000 give 700000.
                speed = (speed * 3 + instantSpeed) / 4;
            }


            lastTime = currentTime;
            lastBytes = currentBytes;
        }
    }

    public synchronized void setCurrentBytes(long currentBytes) {

        if(currentBytes < this.currentBytes)
            throw new IllegalArgumentException("currentBytes cannot be less than mCurrentBytes");
        this.currentBytes = currentBytes;
        updateSpeed();
    }


}
