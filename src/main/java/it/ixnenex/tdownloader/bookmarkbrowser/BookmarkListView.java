/*
 * Callbacks from BookmarkListPresenter: load results split into non-empty, empty and error, plus
 * delete outcomes carrying the row position to remove.
 */
package it.ixnenex.tdownloader.bookmarkbrowser;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import it.ixnenex.tdownloader.model.BookmarkEntry;

import java.util.List;

public interface BookmarkListView extends MvpView{

        void showBookmarks(List<BookmarkEntry> result);

        void onLoadError();

        void onDeleted(int position, BookmarkEntry entry);

        void onDeleteError();

        void showEmpty();
}
