/*
 * Callbacks through which AdvancedSearchPresenter delivers search results and playlist outcomes,
 * each invoked on the main thread scheduler.
 */
package it.ixnenex.tdownloader.advancedsearch;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import it.ixnenex.tdownloader.archive.FileArchiveItem;

import java.util.List;

interface AdvancedSearchView extends MvpView {

    void showSearchResults(List<FileArchiveItem> appArchiveItems);

    void onPlaylistChecked(Boolean aBoolean);

    void onPlaylistAdded();

    void onPlaylistAddFailed();
}
