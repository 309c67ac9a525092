// Stand-in for Google Cast's Cast API: the session listener with empty default callbacks.
package com.google.android.gms.cast;

public final class Cast {

    private Cast() {
    }

    public abstract static class Listener {
        public void onActiveInputStateChanged(int activeInputState) {
        }

        public void onApplicationDisconnected(int statusCode) {
        }

        public void onApplicationMetadataChanged(ApplicationMetadata applicationMetadata) {
        }

        public void onApplicationStatusChanged() {
        }

        public void onStandbyStateChanged(int standbyState) {
        }

        public void onVolumeChanged() {
        }
    }
}
