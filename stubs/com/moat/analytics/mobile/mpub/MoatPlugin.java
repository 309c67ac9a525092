// Stand-in for Moat's MoatPlugin (MoPub build): a tracker factory handed to MoatFactory.
package com.moat.analytics.mobile.mpub;

public interface MoatPlugin<T> {
    T create();
}
