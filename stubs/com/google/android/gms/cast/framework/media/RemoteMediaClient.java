// Stand-in for Google Cast's remote media client: with no receiver it plays nothing and reports no
// status or progress.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onMetadataUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }

        public void onSendingRemoteMediaRequest() {
        }

        public void onAdBreakStatusUpdated() {
        }
    }

    private final List<Callback> callbacks = new ArrayList<>();
    private final List<ProgressListener> progressListeners = new ArrayList<>();

    /**
     * Sends nothing and returns void, where the real media commands return a PendingResult.
     */
    public void load(MediaInfo mediaInfo, MediaLoadOptions options) {
    }

    public void play() {
    }

    public void pause() {
    }

    public void seek(long position) {
    }

    /**
     * periodMs is ignored, unlike the real client, which reports at that interval.
     */
    public void addProgressListener(ProgressListener listener, long periodMs) {
        progressListeners.add(listener);
    }

    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    public void registerCallback(Callback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public MediaStatus getMediaStatus() {
        return null;
    }
}
