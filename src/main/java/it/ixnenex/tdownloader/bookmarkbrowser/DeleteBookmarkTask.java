/*
 * Turns a delete request into the repository's Single for removing one bookmark.
 */
package it.ixnenex.tdownloader.bookmarkbrowser;

import io.reactivex.Single;

import it.ixnenex.tdownloader.abstractclass.RxBackgroundLoader;
import it.ixnenex.tdownloader.model.BookmarkEntry;

public class DeleteBookmarkTask extends RxBackgroundLoader {

        private BookmarkRepository repository;

        public DeleteBookmarkTask(BookmarkRepository repository){
                this.repository = repository;
        }

        @Override
        protected Single createSource(Object... args) {
                // args[0] must be a BookmarkEntry; an empty array or another type throws before
                // the repository is called.
                BookmarkEntry entryToDelete = (BookmarkEntry)args[0];

                return this.repository.deleteBookmark(entryToDelete);
        }
}
