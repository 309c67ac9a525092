// Stand-in for Moat's ReactiveVideoTrackerPlugin (MoPub build).
package com.moat.analytics.mobile.mpub;

public class ReactiveVideoTrackerPlugin implements MoatPlugin<ReactiveVideoTracker> {
    private final String partnerCode;

    public ReactiveVideoTrackerPlugin(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    @Override
    public ReactiveVideoTracker create() {
        return new ReactiveVideoTracker();
    }
}
