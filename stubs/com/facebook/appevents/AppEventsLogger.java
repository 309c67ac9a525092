// Stand-in for the Facebook SDK's app-events logger: activateApp sends nothing. (The served
// facebook-core cannot do it: it needs an initialised SDK that is built on android.support.)
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    public static void activateApp(Application application) {
    }
}
