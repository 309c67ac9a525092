package it.ixnenex.tdownloader.playlists;

import e.d.a.a.c_2;

public interface VolumeView extends c_2 {

    /**
     * Receives the value passed to VolumePresenter.setVolume.
     */
    void onVolumeChanged(int volume);
}
