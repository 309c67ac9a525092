// Stand-in for the IAB Open Measurement SDK's adsession.video.VideoEvents: measures nothing.
package com.iab.omid.library.arenadaemon.adsession.video;

import com.iab.omid.library.arenadaemon.adsession.AdSession;

public final class VideoEvents {
    public static VideoEvents createVideoEvents(AdSession session) {
        return new VideoEvents();
    }

    public void loaded(VastProperties properties) {
    }

    public void start(float duration, float volume) {
    }

    public void firstQuartile() {
    }

    public void midpoint() {
    }

    public void thirdQuartile() {
    }

    public void complete() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void adUserInteraction(InteractionType type) {
    }
}
