/*
 * Callbacks the add/edit presenter calls once a save or delete ends: the success ones carry the
 * entry, the error ones nothing.
 */
package it.ixnenex.tdownloader.bookmarkbrowser;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import it.ixnenex.tdownloader.model.BookmarkEntry;

public interface AddEditBookmarkView extends MvpView{

        void onSaveSuccess(BookmarkEntry entry);

        void onSaveError();

        void onDeleteSuccess(BookmarkEntry entry);

        void onDeleteError();
}
