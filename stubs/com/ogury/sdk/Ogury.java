// Stand-in for the Ogury SDK start: keeps the configuration, contacts nothing.
package com.ogury.sdk;

public class Ogury {

    private static OguryConfiguration configuration;

    public static void start(OguryConfiguration oguryConfiguration) {
        configuration = oguryConfiguration;
    }
}
