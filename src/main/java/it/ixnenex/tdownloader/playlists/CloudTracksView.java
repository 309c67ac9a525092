package it.ixnenex.tdownloader.playlists;

import e.d.a.a.c_2;

import java.util.List;

/**
 * Cloud track list screen: loading state, network error and results.
 */
interface CloudTracksView extends c_2 {
    void hideLoading();

    void showLoading();

    void showNetworkError();

    void showTracks(List<PlaylistTrackItem> list);
}
