/*
 * Callbacks through which CloudAdvancedSearchPresenter reports search progress, per-account
 * results, downloads and playlist outcomes; the presenter checks getView() for null before every
 * call.
 */
package it.ixnenex.tdownloader.advancedsearch;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import java.io.File;

interface CloudAdvancedSearchView extends MvpView {
    void showLoading();

    void hideLoading();

    void showDownloadStarted();

    void onDownloadQueued();

    void showDownloadError();

    void showDownloadedFile(File file, String mime);

    void onPlaylistChecked(Boolean aBoolean);

    void showSearchStarted();

    void showNoAccounts();

    void addSearchResult(SearchResult searchResult);

    void hideSearchProgress();

    void hideFooter();

    void onPlaylistAdded();

    void onPlaylistAddFailed();
}
