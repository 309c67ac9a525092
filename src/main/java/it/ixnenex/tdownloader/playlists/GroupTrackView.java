/*
 * Callbacks that GroupTrackPresenter makes on the main thread: progress on and off, a loaded or
 * cleaned group, and the success or error of add, remove, attach, rename and clean actions.
 */
package it.ixnenex.tdownloader.playlists;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import it.ixnenex.tdownloader.model.PlayListGroupEntry;

interface GroupTrackView extends MvpView {

    void showRemoveSuccess();

    void showRemoveError();

    void showProgress();

    void hideProgress();

    void showGroup(PlayListGroupEntry playlistGroupEntry);

    void showAddTrackSuccess();

    void showAddTrackError();

    void showAddTracksSuccess();

    void showAddTracksError();

    void showRemoveTracksSuccess();

    void showRemoveTracksError();

    void showAttachSuccess();

    void showAttachError();

    void showLoadError();

    void showRenamed();

    void showCleanError();

    void showCleanedGroup(PlayListGroupEntry playlistGroupEntry);
}
