package it.ixnenex.tdownloader.bookmarkbrowser;

import e.d.a.a.c_2;

import it.ixnenex.tdownloader.model.BookmarkEntry;

/**
 * Outcomes the add/edit screen must handle.
 */
public interface AddEditBookmarkView extends c_2{

        void onSaveSuccess(BookmarkEntry entry);

        void onSaveError();

        void onDeleteSuccess(BookmarkEntry entry);

        void onDeleteError();
}
