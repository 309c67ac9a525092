/*
 * Grid view contract that takes the adapter's item actions and a notice that items changed.
 */
package it.ixnenex.tdownloader.archive;

import it.ixnenex.tdownloader.archive.files.ArchiveFilesAdapter;

public interface ArchiveGridView extends ArchiveFilesAdapter.ItemActionListener {

    void onItemsChanged();
}
