// Stand-in for the AppLovin MAX loaded-ad handle (never created: no ad ever loads).
package com.applovin.mediation;

public interface MaxAd {
}
