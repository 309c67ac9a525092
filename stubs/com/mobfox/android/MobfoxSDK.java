// Stand-in for the MobFox SDK lifecycle calls (no MobFox ad is requested anywhere).
package com.mobfox.android;

import android.app.Activity;
import android.content.Context;

public class MobfoxSDK {

    public static void init(Context context) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
