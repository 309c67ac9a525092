/*
 * Connects the list screen to LoadBookmarksTask and DeleteBookmarkTask, both handed in by
 * BookMarkListViewController. loadBookmarks sorts a load result into a non-empty list, an empty
 * one or an error. deleteBookmark carries the row position through the delete callback so the view
 * can remove that row. On a detach without retained instance it cancels the delete task.
 */
package it.ixnenex.tdownloader.bookmarkbrowser;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.functions.BiConsumer;

import it.ixnenex.tdownloader.model.BookmarkEntry;

import java.util.List;

/**
 * Loads and deletes bookmarks for the list screen. Each outcome reaches the view through getView() only
 * when isViewAttached() is true.
 */
public class BookmarkListPresenter extends MvpBasePresenter<BookmarkListView> {

        private LoadBookmarksTask loadTask;
        private DeleteBookmarkTask deleteTask;

        public BookmarkListPresenter(LoadBookmarksTask loadTask, DeleteBookmarkTask deleteTask){
                super();
                this.loadTask = loadTask;
                this.deleteTask = deleteTask;
        }

        /**
         * The load task is left running in both cases, so a late load result is dropped only by
         * the isViewAttached checks.
         */
        @Override
        public void detachView(boolean retainInstance) {
                super.detachView(retainInstance);
                if( !retainInstance ){
                        // solo se le istanze della view non verranno conservate, posso cancellare il bookmarktask
                        if( this.deleteTask != null ){
                                this.deleteTask.cancel();
                        }
                }
        }

        /**
         * Metodo che richiede al repository i bookmarks
         */
        public void loadBookmarks(){

                this.loadTask.execute(new BiConsumer<List<BookmarkEntry>, Throwable>() {
                        @Override
                        public void accept(List<BookmarkEntry> bookmarkEntries, Throwable throwable) throws Exception {
                                if( throwable == null ){
                                        // A successful but empty result goes to showEmpty, so
                                        // showBookmarks always gets at least one entry. For
                                        // example, 0 entries give showEmpty and 3 entries give
                                        // showBookmarks.
                                        if( bookmarkEntries.size() > 0 ){
                                                if( isViewAttached() ) {
                                                        getView().showBookmarks(bookmarkEntries);
                                                }
                                        }
                                        else
                                        {
                                                if( isViewAttached() ) {
                                                        getView().showEmpty();
                                                }
                                        }
                                }
                                else
                                {
                                        // Load errors are reported without details; the throwable
                                        // is not passed on.
                                        if( isViewAttached() ) {
                                                getView().onLoadError();
                                        }
                                }
                        }
                });
        }

        /**
         * Metodo che cancella un bookmark da presente nella lista
         * quindi sia dal db sia dalla lista esposta alla vista
         */
        public void deleteBookmark(int position, BookmarkEntry entry) {

                // position is captured by the callback and returned unchanged with onDeleted. The
                // callback's entry parameter shadows the method argument, so the view gets the
                // entry the task reports.
                this.deleteTask.execute(new BiConsumer<BookmarkEntry, Throwable>() {
                        @Override
                        public void accept(BookmarkEntry entry, Throwable throwable) throws Exception {
                                if( throwable == null ){
                                        if( isViewAttached() ){
                                                getView().onDeleted(position, entry);
                                        }
                                }
                                else {
                                        // On failure the view's list is left as it is and only
                                        // onDeleteError is sent.
                                        if( isViewAttached() ){
                                                getView().onDeleteError();
                                        }
                                }
                        }
                }, entry);
        }
}
