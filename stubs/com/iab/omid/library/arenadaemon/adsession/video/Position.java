// Stand-in for the IAB Open Measurement SDK's adsession.video.Position.
package com.iab.omid.library.arenadaemon.adsession.video;

public enum Position {
    PREROLL
}
