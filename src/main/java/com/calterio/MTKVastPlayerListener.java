/*
 * Callbacks through which MTKVastPlayer reports loading, playback progress and how the clip ended.
 */
package com.calterio;

import com.calterio.exceptions.MTKError;

/**
 * Events of MTKVastPlayer, on the main thread.
 */
public interface MTKVastPlayerListener {

    /**
     * Sent when the media is prepared and can be started.
     */
    void onPlayerReady();

    /** The VAST answer holds no playable ad */
    void onPlayerPassback();

    void onPlayerError(MTKError error);

    /** Times in milliseconds */
    void onPlayerUpdatePlaybackTime(double current, double total, int percentage);

    void onPlayerDidFinishPlayback();

    void onPlayerDidSkip();

    void onPresentingLandingScreen();
}
