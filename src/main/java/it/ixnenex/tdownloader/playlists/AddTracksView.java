/*
 * Callbacks through which AddTracksPresenter shows progress, errors, success and the cloud paths
 * already in the playlist.
 */
package it.ixnenex.tdownloader.playlists;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import java.util.HashSet;

interface AddTracksView extends MvpView {
    void showError();

    void showPathsAdded(HashSet<String> paths);

    void hideLoading();

    void showLoading();

    void onSuccess();
}
