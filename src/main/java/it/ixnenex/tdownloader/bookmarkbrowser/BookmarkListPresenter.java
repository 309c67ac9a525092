package it.ixnenex.tdownloader.bookmarkbrowser;

import e.d.a.a.a;

import i.a.g0.b;

import it.ixnenex.tdownloader.model.BookmarkEntry;

import java.util.List;

/**
 * Loads and deletes bookmarks for the list screen. Each outcome reaches the view through c() only
 * when d() is true.
 */
public class BookmarkListPresenter extends a<BookmarkListView> {

        private LoadBookmarksTask loadTask;
        private DeleteBookmarkTask deleteTask;

        public BookmarkListPresenter(LoadBookmarksTask loadTask, DeleteBookmarkTask deleteTask){
                super();
                this.loadTask = loadTask;
                this.deleteTask = deleteTask;
        }

        /**
         * Only the delete task is cancelled here, and only when retainInstance is false. The load
         * task is left running.
         */
        @Override
        public void a(boolean retainInstance) {
                super.a(retainInstance);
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

                this.loadTask.execute(new b<List<BookmarkEntry>, Throwable>() {
                        @Override
                        public void accept(List<BookmarkEntry> bookmarkEntries, Throwable throwable) throws Exception {
                                if( throwable == null ){
                                        // An empty result goes to showEmpty, so showBookmarks from
                                        // this presenter always receives at least one entry.
                                        if( bookmarkEntries.size() > 0 ){
                                                if( d() ) {
                                                        c().showBookmarks(bookmarkEntries);
                                                }
                                        }
                                        else
                                        {
                                                if( d() ) {
                                                        c().showEmpty();
                                                }
                                        }
                                }
                                else
                                {
                                        if( d() ) {
                                                c().onLoadError();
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

                // position is passed back to onDeleted unchanged. The entry in the callback is the
                // one the task emits, and it shadows the argument.
                this.deleteTask.execute(new b<BookmarkEntry, Throwable>() {
                        @Override
                        public void accept(BookmarkEntry entry, Throwable throwable) throws Exception {
                                if( throwable == null ){
                                        if( d() ){
                                                c().onDeleted(position, entry);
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
