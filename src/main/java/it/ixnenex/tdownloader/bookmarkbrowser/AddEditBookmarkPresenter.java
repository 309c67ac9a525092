package it.ixnenex.tdownloader.bookmarkbrowser;

import e.d.a.a.a;

import i.a.g0.b;

import it.ixnenex.tdownloader.model.BookmarkEntry;

/**
 * Runs save and delete for the add/edit screen and passes each outcome back through c(), but only
 * when d() is true.
 */
public class AddEditBookmarkPresenter extends a<AddEditBookmarkView>{

        private SaveBookmarkTask saveTask;
        private DeleteBookmarkTask deleteTask;

        public AddEditBookmarkPresenter(SaveBookmarkTask saveTask, DeleteBookmarkTask deleteTask){
                this.saveTask = saveTask;
                this.deleteTask = deleteTask;
        }

        public void saveBookmark(String title, String url) {

                // A null throwable means success. Either outcome is dropped when d() is false.
                this.saveTask.execute(new b<BookmarkEntry, Throwable>() {
                        @Override
                        public void accept(BookmarkEntry bookmarkEntry, Throwable throwable) throws Exception {
                                if( throwable == null ){
                                        if( d() ){
                                                c().onSaveSuccess(bookmarkEntry);
                                        }
                                }
                                else {
                                        if( d() ){
                                                c().onSaveError();
                                        }
                                }
                        }
                }, title, url);

        }

        /**
         * The entry passed to onDeleteSuccess is the one the task emits, not the argument.
         */
        public void deleteBookmark(BookmarkEntry entry) {

                this.deleteTask.execute(new b<BookmarkEntry, Throwable>() {
                        @Override
                        public void accept(BookmarkEntry entry, Throwable throwable) throws Exception {
                                if( throwable == null ){
                                        if( d() ){
                                                c().onDeleteSuccess(entry);
                                        }
                                }
                                else {
                                        if( d() ){
                                                c().onDeleteError();
                                        }
                                }

                        }
                }, entry);

        }
}
