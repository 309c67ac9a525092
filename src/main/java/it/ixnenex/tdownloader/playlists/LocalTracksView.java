package it.ixnenex.tdownloader.playlists;

import e.d.a.a.c_2;

import java.util.List;

/**
 * Local track list screen with its loading state.
 */
interface LocalTracksView extends c_2 {
    void showTracks(List<PlaylistTrackItem> tracks);

    void hideLoading();

    void showLoading();
}
