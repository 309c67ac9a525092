// Stand-in for the IAB Open Measurement SDK's adsession.video.InteractionType.
package com.iab.omid.library.arenadaemon.adsession.video;

public enum InteractionType {
    CLICK
}
