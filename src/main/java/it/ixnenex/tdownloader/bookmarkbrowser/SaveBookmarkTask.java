/*
 * Hands a title and an address to the repository's saveBookmark and returns its Single.
 */
package it.ixnenex.tdownloader.bookmarkbrowser;

import io.reactivex.Single;

import it.ixnenex.tdownloader.abstractclass.RxBackgroundLoader;

public class SaveBookmarkTask extends RxBackgroundLoader {

        private BookmarkRepository repository;

        public SaveBookmarkTask(BookmarkRepository repository){
                this.repository = repository;
        }

        @Override
        protected Single createSource(Object... args) {
                // args must hold title then url, both Strings; the order matters because the two
                // share a type and a swap would not throw.
                String title = (String) args[0];
                String url = (String) args[1];
                return this.repository.saveBookmark(title, url);
        }
}
