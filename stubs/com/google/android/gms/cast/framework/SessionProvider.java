// Stand-in for Google Cast's session provider (none is added here).
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
