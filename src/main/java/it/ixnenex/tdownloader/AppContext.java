package it.ixnenex.tdownloader;

import android.app.Application;
import android.content.Context;

/**
 * Holds the Application that is set at startup. getContext() returns null until init
 * runs.
 */
public class AppContext {

    private static Application application;

    public static Context getContext() {
        return application;
    }

    public static void init( Application application ) {
        AppContext.application = application;
    }
}
