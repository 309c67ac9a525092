// Stand-in for the AppLovin MAX reward (never handed out: no rewarded ad ever loads).
package com.applovin.mediation;

public interface MaxReward {
}
