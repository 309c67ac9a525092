/*
 * Callbacks for the loading, error and success states of a track pick.
 */
package it.ixnenex.tdownloader.playlists;

import com.hannesdorfmann.mosby3.mvp.MvpView;

interface PickTracksView extends MvpView {
    void showError();

    void hideLoading();

    void showLoading();

    void onSuccess();
}
