// Stand-in for MoPub's BaseAdapterConfiguration: the members an adapter configuration overrides.
package com.mopub.common;

import android.content.Context;

import java.util.Map;

public abstract class BaseAdapterConfiguration {
    public abstract void initializeNetwork(Context context, Map<String, String> configuration,
            OnNetworkInitializationFinishedListener listener);

    public abstract String getMoPubNetworkName();

    public abstract String getNetworkSdkVersion();

    public abstract String getAdapterVersion();

    public abstract String getBiddingToken(Context context);
}
