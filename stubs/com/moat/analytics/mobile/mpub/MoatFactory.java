// Stand-in for Moat's MoatFactory (MoPub build).
package com.moat.analytics.mobile.mpub;

public class MoatFactory {
    public static MoatFactory create() {
        return new MoatFactory();
    }

    public <T> T createCustomTracker(MoatPlugin<T> plugin) {
        return plugin.create();
    }
}
