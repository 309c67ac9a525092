// Stand-in for MoPub's OnNetworkInitializationFinishedListener.
package com.mopub.common;

import com.mopub.mobileads.MoPubErrorCode;

public interface OnNetworkInitializationFinishedListener {
    void onNetworkInitializationFinished(Class<?> clazz, MoPubErrorCode errorCode);
}
