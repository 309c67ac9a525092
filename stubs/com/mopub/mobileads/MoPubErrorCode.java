// Stand-in for MoPub's MoPubErrorCode: the codes the Arena adapters report.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NETWORK_NO_FILL(3),
    ADAPTER_INITIALIZATION_SUCCESS(0);

    private final int intCode;

    MoPubErrorCode(int intCode) {
        this.intCode = intCode;
    }

    public int getIntCode() {
        return intCode;
    }
}
