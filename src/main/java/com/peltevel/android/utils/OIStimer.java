/*
 * Wraps Android's CountDownTimer, which cannot be resumed, by building a new one from the
 * remaining time on each start. Every tick stores millisUntilFinished, so pause only cancels the
 * running timer and the next start continues from the last tick, while cancel also sets the
 * remaining time to zero.
 */
package com.peltevel.android.utils;

import android.os.CountDownTimer;

/**
 * A count-down that can be paused: start() goes on from where pause() stopped.
 */
public abstract class OIStimer {

    private final long interval;
    private long remaining;
    private CountDownTimer timer;

    public OIStimer(long millisInFuture, long interval) {
        this.remaining = millisInFuture;
        this.interval = interval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public void start() {
        // Any running timer is cancelled first, so two timers never run at once.
        cancelTimer();
        timer = new CountDownTimer(remaining, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The stored time is only as recent as the last tick, so the part of an interval
                // that passed before a pause is counted again after start.
                remaining = millisUntilFinished;
                OIStimer.this.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                remaining = 0;
                OIStimer.this.onFinish();
            }
        };
        timer.start();
    }

    public void pause() {
        cancelTimer();
    }

    public void cancel() {
        cancelTimer();
        remaining = 0;
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
