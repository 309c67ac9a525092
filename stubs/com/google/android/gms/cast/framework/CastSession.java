// Stand-in for Google Cast's session (never created: no device is ever found).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;

public class CastSession {

    private final List<Cast.Listener> castListeners = new ArrayList<>();
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    CastSession() {
    }

    /**
     * Fixed false, so callers treat every session as disconnected.
     */
    public boolean isConnected() {
        return false;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public void addCastListener(Cast.Listener listener) {
        castListeners.add(listener);
    }

    public int getStandbyState() {
        return -1;
    }

    public String getApplicationStatus() {
        return null;
    }
}
