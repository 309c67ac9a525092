package it.ixnenex.tdownloader.playlists;

import e.d.a.a.c_2;

import java.util.HashSet;

/**
 * Add-tracks screen: loading state, error, success and the already-added paths.
 */
interface AddTracksView extends c_2 {
    void showError();

    void showPathsAdded(HashSet<String> paths);

    void hideLoading();

    void showLoading();

    void onSuccess();
}
