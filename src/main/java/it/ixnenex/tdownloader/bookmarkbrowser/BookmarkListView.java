package it.ixnenex.tdownloader.bookmarkbrowser;

import e.d.a.a.c_2;

import it.ixnenex.tdownloader.model.BookmarkEntry;

import java.util.List;

/**
 * Outcomes the list screen must handle for loading and deleting.
 */
public interface BookmarkListView extends c_2{

        void showBookmarks(List<BookmarkEntry> result);

        void onLoadError();

        void onDeleted(int position, BookmarkEntry entry);

        void onDeleteError();

        void showEmpty();
}
