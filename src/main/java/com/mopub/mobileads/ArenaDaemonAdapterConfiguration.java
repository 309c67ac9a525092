/*
 * Registers the arena network with MoPub. Initialization does no work and reports success at once,
 * and the class supplies fixed strings for the network name, SDK version and adapter version.
 */
package com.mopub.mobileads;

import android.content.Context;

import com.mopub.common.BaseAdapterConfiguration;
import com.mopub.common.OnNetworkInitializationFinishedListener;

import java.util.Map;

public class ArenaDaemonAdapterConfiguration extends BaseAdapterConfiguration {

    /**
     * Nothing to initialize; reports success right away.
     */
    @Override
    public void initializeNetwork(Context context, Map<String, String> configuration, OnNetworkInitializationFinishedListener listener) {
        listener.onNetworkInitializationFinished(ArenaDaemonAdapterConfiguration.class, MoPubErrorCode.ADAPTER_INITIALIZATION_SUCCESS);
    }

    @Override
    public String getMoPubNetworkName() {
        return "arena_daemon";
    }

    @Override
    public String getNetworkSdkVersion() {
        return "6.0.0";
    }

    /**
     * The adapter version is the SDK version with one extra trailing component.
     */
    @Override
    public String getAdapterVersion() {
        return "6.0.0.0";
    }

    /**
     * No bidding token is produced; null is returned whatever the context.
     */
    @Override
    public String getBiddingToken(Context context) {
        return null;
    }

}
