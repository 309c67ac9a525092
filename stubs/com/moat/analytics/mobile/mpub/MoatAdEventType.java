// Stand-in for Moat's MoatAdEventType (MoPub build).
package com.moat.analytics.mobile.mpub;

public enum MoatAdEventType {
    AD_EVT_START, AD_EVT_FIRST_QUARTILE, AD_EVT_MID_POINT, AD_EVT_THIRD_QUARTILE, AD_EVT_COMPLETE, AD_EVT_PAUSED,
    AD_EVT_PLAYING
}
