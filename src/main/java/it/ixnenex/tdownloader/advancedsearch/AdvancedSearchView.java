package it.ixnenex.tdownloader.advancedsearch;

import e.d.a.a.c_2;

import it.ixnenex.tdownloader.archive.FileArchiveItem;

import java.util.List;

/**
 * Callbacks for local archive search results and playlist additions.
 */
interface AdvancedSearchView extends c_2 {

    void showSearchResults(List<FileArchiveItem> appArchiveItems);

    void onPlaylistChecked(Boolean aBoolean);

    void onPlaylistAdded();

    void onPlaylistAddFailed();
}
