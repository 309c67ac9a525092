package it.ixnenex.tdownloader.playlists;

import e.d.a.a.c_2;

/**
 * Callbacks for a pick-tracks screen: loading state, error and success.
 */
interface PickTracksView extends c_2 {
    void showError();

    void hideLoading();

    void showLoading();

    void onSuccess();
}
