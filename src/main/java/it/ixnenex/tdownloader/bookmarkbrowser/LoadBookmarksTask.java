/*
 * Uses the repository's Single of all bookmarks as its source; any arguments are ignored.
 */
package it.ixnenex.tdownloader.bookmarkbrowser;

import io.reactivex.Single;

import it.ixnenex.tdownloader.abstractclass.RxBackgroundLoader;

public class LoadBookmarksTask extends RxBackgroundLoader {

        private BookmarkRepository repository;

        public LoadBookmarksTask(BookmarkRepository repository){
                this.repository = repository;
        }

        @Override
        protected Single createSource(Object... args) {
                return this.repository.getBookmarks();
        }
}
