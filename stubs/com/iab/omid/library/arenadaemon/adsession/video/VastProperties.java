// Stand-in for the IAB Open Measurement SDK's adsession.video.VastProperties.
package com.iab.omid.library.arenadaemon.adsession.video;

public final class VastProperties {
    public static VastProperties createVastPropertiesForSkippableVideo(float skipOffset, boolean isAutoPlay,
            Position position) {
        return new VastProperties();
    }
}
