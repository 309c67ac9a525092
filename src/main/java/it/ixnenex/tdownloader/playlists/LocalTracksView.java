/*
 * Callbacks for showing local tracks and toggling a loading indicator.
 */
package it.ixnenex.tdownloader.playlists;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import java.util.List;

interface LocalTracksView extends MvpView {
    void showTracks(List<PlaylistTrackItem> tracks);

    void hideLoading();

    void showLoading();
}
