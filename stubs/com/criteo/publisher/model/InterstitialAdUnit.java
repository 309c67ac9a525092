// Stand-in for the Criteo Publisher SDK interstitial ad unit.
package com.criteo.publisher.model;

public class InterstitialAdUnit extends AdUnit {

    public InterstitialAdUnit(String adUnitId) {
        super(adUnitId);
    }
}
