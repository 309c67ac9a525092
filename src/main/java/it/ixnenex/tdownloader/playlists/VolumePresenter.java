package it.ixnenex.tdownloader.playlists;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import it.ixnenex.tdownloader.PlayerManager;
import it.ixnenex.tdownloader.TDownloadedApplication;

class VolumePresenter extends MvpBasePresenter<VolumeView> {

    public void removeTrack(int i) {
        PlayerManager.getInstance(TDownloadedApplication.getInstance().getApplicationContext()).removeItemAt(i);
        // The view is notified only when getView() is not null, with the same int.
        if (getView() != null) getView().onVolumeChanged(i);
    }
}
