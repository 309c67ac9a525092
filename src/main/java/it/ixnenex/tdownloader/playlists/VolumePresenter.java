package it.ixnenex.tdownloader.playlists;

import e.d.a.a.a;

import it.ixnenex.tdownloader.PlayerManager;
import it.ixnenex.tdownloader.TDownloadedApplication;

class VolumePresenter extends a<VolumeView> {

    public void setVolume(int i) {
        PlayerManager.getInstance(TDownloadedApplication.getInstance().getApplicationContext()).removeItemAt(i);
        // The view is notified only when c() is not null, with the same int.
        if (c() != null) c().onVolumeChanged(i);
    }
}
