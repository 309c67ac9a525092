/*
 * Callbacks for showing scanned tracks as one list, a loading indicator, or a network error.
 */
package it.ixnenex.tdownloader.playlists;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import java.util.List;

interface CloudTracksView extends MvpView {
    void hideLoading();

    void showLoading();

    void showNetworkError();

    void showTracks(List<PlaylistTrackItem> list);
}
