/*
 * Shows the same network thumbnails as ArchiveFilesGridAdapter in a simpler row: after the
 * inherited binding runs, the per-item menu button and the subtitle are hidden.
 */
package it.ixnenex.tdownloader.archive.files;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import it.ixnenex.tdownloader.archive.ArchiveGridView;
import it.ixnenex.tdownloader.archive.ArchiveEntry;
import it.ixnenex.tdownloader.archive.CloudArchiveItem;
import it.ixnenex.tdownloader.archive.adapters.holders.ArchiveFilesGridViewHolder;
import it.ixnenex.tdownloader.archive.adapters.holders.ArchiveFilesListViewHolder;

import java.util.List;

import okhttp3.OkHttpClient;

public class ArchiveFilesGridPlainAdapter extends ArchiveFilesGridAdapter {


	public ArchiveFilesGridPlainAdapter(Context context, List<CloudArchiveItem> elements, final OkHttpClient client, ArchiveGridView loadMoreListener, boolean isRemote) {
		super(context, elements, client, loadMoreListener, isRemote);
	}

	@Override
	protected void bindItem(ArchiveEntry element, RecyclerView.ViewHolder vh) {
		// The base binding runs first, so the visibility set below is the last one applied to
		// these views.
		super.bindItem(element, vh);
		ArchiveFilesGridViewHolder holder;
		// view type 1 is the grid layout
		if (viewType == 1) {
			holder = (ArchiveFilesGridViewHolder) vh;
		} else {
			// This assignment compiles only because ArchiveFilesListViewHolder is a subtype of the
			// grid holder, so both branches reach the same fields.
			holder = (ArchiveFilesListViewHolder) vh;
		}
		// INVISIBLE keeps the button's space in the row, while GONE lets the row close up where
		// the subtitle was.
		holder.btnMenuItem.setVisibility(View.INVISIBLE);
		holder.tvSubTitle.setVisibility(View.GONE);

	}
}
