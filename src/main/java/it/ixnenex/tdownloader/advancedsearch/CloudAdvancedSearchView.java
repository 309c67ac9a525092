package it.ixnenex.tdownloader.advancedsearch;

import e.d.a.a.c_2;

import java.io.File;

/**
 * Callbacks for cloud search progress, per-account results, downloads and playlist additions.
 */
interface CloudAdvancedSearchView extends c_2 {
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
