/*
 * Declares the contract a Mosby MVP presenter uses to drive the archive screen. The presenter
 * calls it to show or hide loading, refreshing and progress states, list items and folders, open
 * dialogs and menus, and report errors from delete, copy, move, convert, export and playlist work.
 * It also reads back the current path and folder name. Implementations receive plain values and
 * entries and hold no presenter state of their own.
 */
package it.ixnenex.tdownloader.archive;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public interface ArchiveView2 extends MvpView {

    void hideProgress();

    void showItems(ArrayList<FileArchiveItem> items);

    String getCurrentPath();

    void showLoading();

    void showAddedToPlaylist(Boolean selected);

    void showConfirmation(String title, String message);

    void showConvertError();

    void showHelp();

    void showSortOptions();

    void showToast(String message);

    void showFolderCopied(ArchiveEntry entry);

    void requestStoragePermission();

    void showItemDetails(FileArchiveItem item);

    void showSelectionStates(List<Boolean> states);

    void showFolderTitle(ArchiveEntry entry, String title);

    void showRefreshing();

    void hideLoading();

    void showFolder(ArchiveEntry entry);

    void showConverting();

    /**
     * Path changes arrive through an RxJava PublishSubject, which replays nothing, so a subscriber
     * receives only the paths emitted after it subscribes.
     */
    PublishSubject<String> getPathObservable();

    void showExportError();

    void showTracksAdded();

    void showPlaylistPartialError();

    void showUploadStarted();

    void showError(Throwable error);

    void showItemOptions(FileArchiveItem item);

    void navigateBack();

    void showCopyMenu();

    void updateActionBar();

    void hideRefreshing();

    void showMessageFor(String message, ArchiveEntry entry);

    void hideKeyboard();

    void showPlaylistError();

    void hideFab();

    void showSelectedItems(List<FileArchiveItem> items);

    void showNoConnection();

    void showDownloadButton();

    void showDeleteResults(List<Boolean> results);

    void showItemsList(List<FileArchiveItem> items);

    void showConverted();

    void showBatchFailure(List<Boolean> items, Throwable error);

    void showRetryButton();

    void showCopyFolderError();

    void showDeleteError(List<FileArchiveItem> results, Throwable error);

    void showBatchError(List<Boolean> results, Throwable error);

    void showListEnd();

    String getFolderName();

    void setItemChecked(Boolean checked, ArchiveEntry entry);

    void showRenameDialog(String name, ArchiveEntry entry);

    void showDeleteFileError();

    void showMoveFolderError();

    void collapseSearch();

}
