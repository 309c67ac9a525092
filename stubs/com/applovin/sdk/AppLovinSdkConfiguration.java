// Stand-in for the AppLovin MAX SDK configuration: the consent dialog state is never known here.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {

    public enum ConsentDialogState {
        UNKNOWN, APPLIES, DOES_NOT_APPLY
    }

    public ConsentDialogState getConsentDialogState() {
        return ConsentDialogState.UNKNOWN;
    }

    @Override
    public String toString() {
        return "AppLovinSdkConfiguration{consentDialogState=" + getConsentDialogState() + "}";
    }
}
