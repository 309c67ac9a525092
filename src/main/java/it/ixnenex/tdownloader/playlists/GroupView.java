/*
 * Callbacks that GroupPresenter makes on the main thread: progress, the sorted group list, one
 * created group, and the outcome of delete, rename, duplicate and load actions.
 */
package it.ixnenex.tdownloader.playlists;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import it.ixnenex.tdownloader.model.PlayListGroupEntry;

import java.util.List;

public interface GroupView extends MvpView {

    void showGroups(List<PlayListGroupEntry> groups);

    void showLoadGroupsError();

    void showGroupDeleteError();

    void showProgress();

    void hideProgress();

    void showGroup(PlayListGroupEntry playlistGroup);

    void showRenameSuccess();

    void showRenameError();

    void showUpdateError();

    void showUpdateSuccess();

    void showGroupDeleteSuccess();

    void showLoadError();

}
