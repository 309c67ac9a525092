/*
 * Loads thumbnails the same way as ArchiveFilesThumbnailAdapter, but after the inherited binding
 * it hides the menu button and the subtitle on every row to give a reduced row.
 */
package it.ixnenex.tdownloader.archive.files;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import it.ixnenex.tdownloader.archive.ArchiveEntry;
import it.ixnenex.tdownloader.archive.FileArchiveItem;
import it.ixnenex.tdownloader.archive.adapters.holders.ArchiveFilesGridViewHolder;
import it.ixnenex.tdownloader.archive.adapters.holders.ArchiveFilesListViewHolder;

import java.util.List;

public class ArchiveFilesThumbnailCompactAdapter extends ArchiveFilesThumbnailAdapter {
	public ArchiveFilesThumbnailCompactAdapter(Context context, List<FileArchiveItem> elements, ItemActionListener listener,
											   boolean isRemote) {
		super(context, elements, listener, isRemote);
	}

	@Override
	protected void bindItem(ArchiveEntry element, RecyclerView.ViewHolder vh) {
		// Runs before the hiding so that the visibility set below is the last one applied.
		super.bindItem(element, vh);
		ArchiveFilesGridViewHolder holder;
		// view type 1 is the grid layout
		if (viewType == 1) {
			holder = (ArchiveFilesGridViewHolder) vh;
		} else {
			// The list holder can be assigned to the grid-holder variable because it is a subtype,
			// so either holder exposes btnMenuItem and tvSubTitle.
			holder = (ArchiveFilesListViewHolder) vh;
		}
		holder.btnMenuItem.setVisibility(View.INVISIBLE);
		holder.tvSubTitle.setVisibility(View.GONE);

	}
}
