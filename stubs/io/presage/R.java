// Stand-in for the Ogury/Presage SDK's resource class: a library's R names the app's merged resources, so its
// app_name is the app's own.
package io.presage;

public final class R {

    public static final class string {
        public static final int app_name = it.ixnenex.amerigo.R.string.app_name;
    }
}
