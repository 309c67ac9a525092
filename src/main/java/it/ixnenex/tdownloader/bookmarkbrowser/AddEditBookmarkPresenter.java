/*
 * Turns the add/edit screen's save and delete requests into SaveBookmarkTask and
 * DeleteBookmarkTask runs. It then translates each callback into one of the four
 * AddEditBookmarkView methods. Both tasks are injected through the constructor, so the presenter
 * holds no repository of its own. The controller builds the tasks and passes them in from
 * createPresenter.
 */
package it.ixnenex.tdownloader.bookmarkbrowser;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.functions.BiConsumer;

import it.ixnenex.tdownloader.model.BookmarkEntry;

/**
 * Runs save and delete for the add/edit screen and passes each outcome back through getView(), but only
 * when isViewAttached() is true.
 */
public class AddEditBookmarkPresenter extends MvpBasePresenter<AddEditBookmarkView>{

        /**
         * saveTask is run with title and url after the callback, deleteTask with the entry. Both
         * are set only by the constructor and never replaced.
         */
        private SaveBookmarkTask saveTask;
        private DeleteBookmarkTask deleteTask;

        public AddEditBookmarkPresenter(SaveBookmarkTask saveTask, DeleteBookmarkTask deleteTask){
                this.saveTask = saveTask;
                this.deleteTask = deleteTask;
        }

        /**
         * Does no validation of title or url; the controller checks that both fields are non-empty
         * before calling.
         */
        public void saveBookmark(String title, String url) {

                // A null throwable means success. Either outcome is dropped when isViewAttached() is false.
                this.saveTask.execute(new BiConsumer<BookmarkEntry, Throwable>() {
                        @Override
                        public void accept(BookmarkEntry bookmarkEntry, Throwable throwable) throws Exception {
                                if( throwable == null ){
                                        if( isViewAttached() ){
                                                getView().onSaveSuccess(bookmarkEntry);
                                        }
                                }
                                else {
                                        if( isViewAttached() ){
                                                getView().onSaveError();
                                        }
                                }
                        }
                }, title, url);

        }

        /**
         * The callback's own entry parameter shadows this argument, so onDeleteSuccess receives
         * the value the task reports, not necessarily the object passed in.
         */
        public void deleteBookmark(BookmarkEntry entry) {

                this.deleteTask.execute(new BiConsumer<BookmarkEntry, Throwable>() {
                        @Override
                        public void accept(BookmarkEntry entry, Throwable throwable) throws Exception {
                                if( throwable == null ){
                                        if( isViewAttached() ){
                                                getView().onDeleteSuccess(entry);
                                        }
                                }
                                else {
                                        if( isViewAttached() ){
                                                getView().onDeleteError();
                                        }
                                }

                        }
                }, entry);

        }
}
